/*
 * Loads one module's classes. Every class name the module's spec owns is defined here from the
 * module's own bytes, child-first, so each loaded module gets its own copies of its classes and
 * its own loader identity; every other name goes to the parent. moduleResource opens one of the
 * module's files. After close nothing more is defined and no file is opened.
 */
package dev.bellevo.loader.runtime;

import dev.bellevo.loader.security.ModuleSpec;
import dev.bellevo.loader.security.VerifiedModule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.function.Function;

final class MemoryModuleClassLoader extends ClassLoader {
  private final ModuleSpec spec;
  private Function<String, byte[]> files;
  private int defined;

  MemoryModuleClassLoader(VerifiedModule module, ClassLoader parent) {
    super("module-" + module.spec().id(), parent);
    spec = module.spec();
    files = module.files();
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!spec.owns(name)) return super.loadClass(name, resolve);
    synchronized (getClassLoadingLock(name)) {
      var type = findLoadedClass(name);
      if (type == null) {
        var bytes = files == null ? null : files.apply(name.replace('.', '/') + ".class");
        if (bytes == null) throw new ClassNotFoundException(name);
        type = defineClass(name, bytes, 0, bytes.length);
        defined++;
      }
      if (resolve) resolveClass(type);
      return type;
    }
  }

  int definedCount() {
    return defined;
  }

  InputStream moduleResource(String name) {
    var bytes = files == null ? null : files.apply(name);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  void close() {
    files = null;
  }
}
