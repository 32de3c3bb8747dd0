package co.quarofen.scannerapp.imagefilter.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import co.quarofen.scannerapp.filter.view.FilterFragment

/**
 * One FilterFragment a page. FragmentStateAdapter tags each fragment "f" + its item id, which is its position.
 */
class ImagePagerAdapter(activity: FragmentActivity, private val filePathList: List<String>) : FragmentStateAdapter(activity) {

    override fun getItemCount() = filePathList.size

    override fun createFragment(position: Int): Fragment = FilterFragment.newInstance(filePathList[position], position)
}
