/*
 * install sets play-services-maps' static creator field and CameraUpdateFactory to reflective
 * proxies, so a map fragment's getMapAsync receives a proxy from newMap that records into a new
 * RenderedMap in maps. Camera updates travel as wrapped functions that moveCamera and the animate
 * calls apply to the stored camera.
 */
package de.cyverix.stubs

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzap
import com.google.android.gms.maps.internal.zzbz
import com.google.android.gms.maps.internal.zze
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import java.lang.reflect.Proxy

/**
 * Stand-in for Google Play services' map renderer: the maps creator that Play services hand to
 * play-services-maps on a device. Installed, it answers SupportMapFragment's map requests with a
 * map that keeps the markers, polylines, camera and map type it is given; nothing is drawn.
 */
object MapRenderer {

    /** A marker or polyline as the map holds it: its properties by name ("Position", "Visible", ...) */
    class Shape(val map: RenderedMap) {
        val props: MutableMap<String, Any?> = mutableMapOf("Visible" to true, "Alpha" to 1f)
    }

    /** One map: its shapes, camera and map type */
    class RenderedMap {
        val markers: MutableList<Shape> = mutableListOf()
        val polylines: MutableList<Shape> = mutableListOf()
        var camera: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        var mapType: Int = 1
        var myLocation: Boolean = false
    }

    /** Every map handed out, the newest last */
    val maps: MutableList<RenderedMap> = mutableListOf()

    /** Hands this renderer to play-services-maps as the device's Play services would. */
    fun install() {
        val creator = proxy(zze::class.java) { name, args ->
            when (name) {
                "zzc" -> proxy(Class.forName("com.google.android.gms.maps.internal.IMapFragmentDelegate")) { call, a ->
                    when (call) {
                        "onCreateView" -> ObjectWrapper.wrap(android.widget.FrameLayout(ObjectWrapper.unwrap<android.view.LayoutInflater>(a[0] as IObjectWrapper).context))
                        "getMapAsync" -> (a[0] as zzap).zza(newMap())
                        else -> null
                    }
                }
                "zze" -> cameraUpdates
                "zzf" -> proxy(Class.forName("com.google.android.gms.internal.maps.zze")) { _, a -> ObjectWrapper.wrap(a.toList()) }
                else -> null
            }
        }
        zzbz::class.java.getDeclaredField("zzcl").apply { isAccessible = true }.set(null, creator)
        CameraUpdateFactory.zza(cameraUpdates)
    }

    /** A camera update is a function from the camera before to the camera after. */
    private val cameraUpdates = proxy(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate::class.java) { name, a ->
        val update: (CameraPosition) -> CameraPosition = when (name) {
            "newLatLngZoom" -> { _ -> CameraPosition(a[0] as LatLng, a[1] as Float, 0f, 0f) }
            "newLatLng" -> { c -> CameraPosition(a[0] as LatLng, c.zoom, 0f, 0f) }
            "zoomTo" -> { c -> CameraPosition(c.target, a[0] as Float, 0f, 0f) }
            "newCameraPosition" -> { _ -> a[0] as CameraPosition }
            "newLatLngBounds", "newLatLngBoundsWithSize" -> { c -> CameraPosition((a[0] as LatLngBounds).center, c.zoom, 0f, 0f) }
            else -> { c -> c }
        }
        // Every update here sets tilt and bearing to 0, and a bounds update only centres on the
        // bounds and keeps the zoom, whereas Google Maps changes the zoom to fit the bounds into
        // the view.
        ObjectWrapper.wrap(update)
    }

    private fun newMap(): IGoogleMapDelegate {
        val map = RenderedMap().also { maps.add(it) }
        // Every UI setting is dropped and every getter answers false, unlike a real map, which
        // keeps them.
        val uiSettings = proxy(Class.forName("com.google.android.gms.maps.internal.IUiSettingsDelegate")) { _, _ -> null }
        // Animated moves land at once, and a callback given to animateCamera is never called.
        return proxy(IGoogleMapDelegate::class.java) { name, a ->
            when (name) {
                "addMarker" -> (a[0] as MarkerOptions).let { o ->
                    shape(map, map.markers, "com.google.android.gms.internal.maps.zzt", "Position" to o.position,
                        "Title" to o.title, "Snippet" to o.snippet, "Visible" to o.isVisible, "Alpha" to o.alpha)
                }
                "addPolyline" -> (a[0] as PolylineOptions).let { o ->
                    shape(map, map.polylines, "com.google.android.gms.internal.maps.zzz", "Points" to o.points.toList(),
                        "Color" to o.color, "Width" to o.width, "Visible" to o.isVisible)
                }
                "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" ->
                    { map.camera = ObjectWrapper.unwrap<(CameraPosition) -> CameraPosition>(a[0] as IObjectWrapper)(map.camera); null }
                "getCameraPosition" -> map.camera
                "setMapType" -> { map.mapType = a[0] as Int; null }
                "getMapType" -> map.mapType
                "setMyLocationEnabled" -> { map.myLocation = a[0] as Boolean; null }
                "isMyLocationEnabled" -> map.myLocation
                "getUiSettings" -> uiSettings
                "clear" -> { map.markers.clear(); map.polylines.clear(); null }
                else -> null
            }
        }
    }

    /** A marker (zzt) or polyline (zzz) delegate: setX/getX/isX keep property X; remove drops it. */
    private fun shape(map: RenderedMap, list: MutableList<Shape>, type: String, vararg initial: Pair<String, Any?>): Any {
        val shape = Shape(map).apply { props.putAll(initial) }
        list.add(shape)
        return proxy(Class.forName(type)) { name, a ->
            when {
                name == "remove" -> { list.remove(shape); null }
                name == "getId" -> "s" + System.identityHashCode(shape)
                name == "zzj" && a.isEmpty() -> System.identityHashCode(shape)
                (name == "zzj" || name == "zzb") && a.size == 1 -> a[0] === shape.props["self"]
                name == "zze" -> { shape.props["Tag"] = a[0]; null }
                name == "zzk" -> shape.props["Tag"]
                name == "zzg" -> { shape.props["Icon"] = a[0]; null }
                name.startsWith("set") -> { shape.props[name.removePrefix("set")] = a.getOrNull(0); null }
                name.startsWith("get") -> shape.props[name.removePrefix("get")]
                name.startsWith("is") -> shape.props[name.removePrefix("is")]
                else -> null
            }
        }.also { shape.props["self"] = it }
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val a = args ?: emptyArray()
            when (method.name) {
                "equals" -> if (method.parameterTypes.size == 1 && method.parameterTypes[0] == Any::class.java) self === a[0] else answer(method.name, a)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                "asBinder" -> null
                else -> answer(method.name, a) ?: defaultOf(method.returnType)
            }
        })

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        java.lang.Long.TYPE -> 0L
        else -> null
    }
}
