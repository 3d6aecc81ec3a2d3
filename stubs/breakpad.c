/* Stand-in for the crash SDK's native library, libbreakpad.so: the Java side loads it, but native
 * crash capture is not rebuilt here. */
int JNI_OnLoad(void *vm, void *reserved)
{
    return 0x00010006; /* JNI_VERSION_1_6 */
}
