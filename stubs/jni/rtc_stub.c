/* Stand-in for the media engine's native library (lib_RongRTC_so.so).
 * The engine stand-in under stubs/java is plain Java and has no native methods,
 * so this library holds no code: it only lets CenterManager's System.loadLibrary succeed. */
