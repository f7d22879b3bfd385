/*
 * Stand-in for libcpcl_print, the maker's native print engine, which can't be had. The engine's
 * work is done by stubs/java/stubs/PrintEngine.java, which libLinePrintJni calls; this library is
 * empty and exists so that System.loadLibrary("cpcl_print") finds it.
 */
