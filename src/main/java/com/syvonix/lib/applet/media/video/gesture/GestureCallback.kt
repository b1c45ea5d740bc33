package com.syvonix.lib.applet.media.video.gesture

/**
 * 手势代理回调
 */
interface GestureCallback {

    /**
     * 设置手势类型
     */
    fun setGestureType(@FLGestureMode type: Int)

    /**
     * 获取当前的手势模式.
     */
    @FLGestureMode
    fun getGestureType(): Int

    /**
     * 手势开始
     * 通知view开始处理手势
     */
    fun startGesture()

    /**
     * 重置手势
     */
    fun resetGesture()

    /**
     * 手势结束
     */
    fun endGesture()

    /**
     * 取消手势
     */
    fun cancelGesture()

    /**
     * 通知view更新进度条等.
     */
    fun showProgress()

    /**
     * 通知view隐藏进度条
     */
    fun hideProgress()

    /**
     * 按横向差值调整进度
     */
    fun seekByDelta(diffX: Float)

    /**
     * adjust volume
     * @param diffY Float
     */
    fun adjustVolume(diffY: Float)

    /**
     * 通过deltaX和当前模式来计算滑动目标位置
     * @param mode int Mode [FLGestureMode]
     * @param deltaX float 差值
     * @return int 计算后的值
     */
    fun calculateTarget(@FLGestureMode mode: Int, deltaX: Float): Int

}
