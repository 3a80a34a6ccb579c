/* Stand-in for the native library AdasCamera: LiveAdasActivity only loads it; the vision engine it held is com.landazo.dassistance.vpart.DetectorUnion (stubs/main/java), and no Java code declares native methods. */
int adas_camera_loaded(void) {
    return 1;
}
