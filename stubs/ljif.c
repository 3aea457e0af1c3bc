/* Stand-in for the device's native library ljif: JVMMgr loads it, and no code calls into it. */
