package co.quarofen.scannerapp.imagefilter.viewmodel

import androidx.lifecycle.ViewModel

class FilterViewModel : ViewModel() {
    /** The filter chosen for each page position: 0 original, 1 magic color, 2 black & white, 3 gray. */
    val filterMap = HashMap<Int, Int>()
}
