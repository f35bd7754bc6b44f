/* Stand-in for the runtime's native libraries (unwind_jalsator, bootstrap and the application
 * library): System.load needs real shared objects, and the JNI methods are played by the
 * Robolectric shadows in stubs/java. */
