package com.ixlerel.dev2092.app97370;

import java.io.FileDescriptor;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

/**
 * Robolectric closes a ParcelFileDescriptor by reflection into java.io.FileDescriptor. Its
 * documentation asks for the JVM flag --add-opens=java.base/java.io=ALL-UNNAMED on Java 17; the
 * build's surefire argLine lacks it, so tests that close a descriptor open the package here first.
 * Once the flag is in the argLine, this class and its calls go.
 */
final class JavaIoAccess {

    private JavaIoAccess() {
    }

    static void open() throws Throwable {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(
                unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
        lookup.findVirtual(Module.class, "implAddOpens", MethodType.methodType(void.class, String.class))
                .invoke(FileDescriptor.class.getModule(), "java.io");
    }
}
