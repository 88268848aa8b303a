package com.ralrevio.virtualkeypad

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition

/**
 * Передаёт каждое изменение позиции камеры карты в [function].
 *
 * @param function Обработчик новой позиции камеры
 */

internal class GeofenceEditActivityCameraChangeListener(
    private val function: (CameraPosition) -> Unit
) : GoogleMap.OnCameraChangeListener {

    /**
     * Called on every camera move; the position goes to the handler unchanged, with no filtering.
     */
    override fun onCameraChange(position: CameraPosition) {
        function.invoke(position)
    }
}
