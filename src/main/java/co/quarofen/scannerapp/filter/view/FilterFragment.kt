package co.quarofen.scannerapp.filter.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import co.quarofen.scannerapp.R
import co.quarofen.scannerapp.imagefilter.viewmodel.FilterViewModel
import co.quarofen.scannerapp.nativecode.ImageNative
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One page of the batch: shows the page with its filter and records the filter in the activity's
 * FilterViewModel under the page's position.
 */
class FilterFragment : Fragment(R.layout.fragment_filter) {

    private lateinit var imageView: ImageView
    private val imageNative = ImageNative()
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(FilterViewModel::class.java) }
    private val filePath by lazy { requireArguments().getString("file_path")!! }
    private val position by lazy { requireArguments().getInt("position") }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageView = view.findViewById(R.id.imageView)
        // A page made again by the pager shows the filter chosen for it before.
        lifecycleScope.launch {
            when (viewModel.filterMap[position]) {
                1 -> applyMagicColor()
                2 -> applyBW()
                3 -> applyGray()
                else -> showOriginal()
            }
        }
    }

    fun showOriginal() {
        viewModel.filterMap[position] = 0
        Glide.with(imageView).load(filePath).into(imageView)
    }

    suspend fun applyMagicColor() = applyFilter(1) { imageNative.getMagicColorBitmap(it) }

    suspend fun applyBW() = applyFilter(2) { imageNative.getBWBitmap(it) }

    suspend fun applyGray() = applyFilter(3) { imageNative.getGrayBitmap(it) }

    /** False, with the page and its recorded filter left as they were, when the filter gives no bitmap. */
    private suspend fun applyFilter(filter: Int, imageFilter: (Bitmap) -> Bitmap?): Boolean {
        val filtered = withContext(Dispatchers.Default) {
            imageFilter(BitmapFactory.decodeFile(filePath))
        } ?: return false
        imageView.setImageBitmap(filtered)
        viewModel.filterMap[position] = filter
        return true
    }

    companion object {
        fun newInstance(filePath: String, position: Int) = FilterFragment().apply {
            arguments = bundleOf("file_path" to filePath, "position" to position)
        }
    }
}
