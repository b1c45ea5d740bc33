package com.syvonix.lib.applet.page.view

//前景色
data class NavigationBarColor(
    var frontColor: Int,
    //背景色
    var backgroundColor: Int
)
