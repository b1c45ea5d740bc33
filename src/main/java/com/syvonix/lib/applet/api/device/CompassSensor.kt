/*
 * Turns accelerometer and magnetic field readings into a compass heading in degrees. start
 * registers this object for both sensors. Each onSensorChanged stores the newest values of
 * whichever sensor fired, builds a rotation matrix from both and reports the azimuth together with
 * the last accuracy label. The enabled flag gates all processing, while started and paused let
 * stop and resume pair up across lifecycle pauses.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class CompassSensor(private val activity: Activity) : SensorEventListener {
    /**
     * The safe cast gives null when the service is unavailable; every sensorManager call is then
     * skipped and isSupported returns false.
     */
    private var sensorManager: SensorManager? = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * These hold the newest values from each sensor and start as zeros, so a heading is only
     * sensible once both sensors have reported.
     */
    private var accelerometerValues = FloatArray(3)
    private var geomagneticValues = FloatArray(3)
    private var listener: OrientationListener? = null
    /**
     * Stays empty until onAccuracyChanged is first called.
     */
    private var accuracy = ""
    private var enabled = false
    private var paused = false
    private var started = false

    /**
     * @param radians Radian angle.
     * @return The radian angle, negative angles shifted up by 2 * Math.PI.
     */
    private fun normalizeRadians(radians: Double): Double {
        var rad = radians
        // Shifts negative angles by one turn, for example -π/2 becomes 3π/2, which is 270 degrees;
        // NaN also fails the check and stays NaN.
        if (!(rad >= 0)) rad += 2 * Math.PI
        return rad
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isSupported(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    }

    fun start() {
        // Unregistering first means a repeated start re-registers both sensors from a clean state.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this, sensorManager?.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
            ), SensorManager.SENSOR_DELAY_NORMAL
        )
        sensorManager?.registerListener(
            this, sensorManager?.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD
            ), SensorManager.SENSOR_DELAY_NORMAL
        )
        paused = false
        started = true
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        // The paused flag tells resume to register the sensors again, only if they were running.
        paused = started
        // A second stop in a row sees started already false and clears paused, so a following
        // resume does nothing.
        started = false
    }

    fun resume() {
        if (paused) {
            start()
        }
    }

    fun release() {
        stop()
        listener = null
    }

    fun setListener(listener: OrientationListener) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        // enabled starts false, so a started sensor reports nothing until setEnabled(true).
        if (!enabled) {
            return
        }

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The clone keeps a copy that does not depend on the event object.
            this.accelerometerValues = event.values.clone()
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            this.geomagneticValues = event.values.clone()
        }
        val R = FloatArray(9)
        // getRotationMatrix returns false when the readings cannot yield a matrix, and that
        // reading is dropped.
        if (!SensorManager.getRotationMatrix(R, null, accelerometerValues, geomagneticValues)) {
            return
        }
        val values = FloatArray(3)
        // values[0] is the azimuth in radians, within -π to π.
        SensorManager.getOrientation(R, values)
        // direction表示与正北方向的夹角的角度.
        val direction = Math.toDegrees(normalizeRadians(values[0].toDouble()))
        listener?.onCompassChanged(direction, accuracy)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Framework accuracy codes become labels, and any unmapped code falls to the else branch.
        this.accuracy = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium"
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high"
            SensorManager.SENSOR_STATUS_NO_CONTACT -> "no-contact"
            else -> "unknow"
        }
    }

    interface OrientationListener {
        fun onCompassChanged(direction: Double, accuracy: String)
    }
}
