/*
 * Stand-in for libgnustl_shared, the C++ runtime that the maker's native print engine and IPC
 * runtime link against. The stand-ins need none, so this library is empty; it exists so that
 * System.loadLibrary("gnustl_shared") finds it.
 */
