/*
 * Keeps a map from ExtensionKey to LiteMessage.Extension and hands out two process-wide
 * registries. Each is created lazily with double-checked locking on the class monitor over a
 * volatile field.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展名注册表
 */

public final class ExtensionRegistry {

    /**
     * Shared registry backed by Collections.emptyMap(), so lookups in it find nothing and puts
     * throw UnsupportedOperationException.
     */
    public static final ExtensionRegistry emptyRegistry = new
            ExtensionRegistry(true);

    public static volatile ExtensionRegistry generatedInstance = null;
    public static volatile ExtensionRegistry globalInstance = null;


    public final Map<ExtensionKey, LiteMessage.Extension<?, ?>> extensions;

    public ExtensionRegistry() {
        extensions = new HashMap<>();
    }

    //empty使用
    public ExtensionRegistry(boolean unused) {
        extensions = Collections.emptyMap();
    }

    /**
     * 全局扩展名注册表
     *
     * @return ExtensionRegistry
     */
    public static ExtensionRegistry getGlobalInstance() {
        ExtensionRegistry result = globalInstance;
        if (result == null) {
            synchronized (ExtensionRegistry.class) {
                result = globalInstance;
                if (result == null) {
                    // With no global registry installed, the first caller installs the shared
                    // empty one. Later calls then return emptyRegistry until code assigns
                    // globalInstance directly.
                    globalInstance = result = emptyRegistry;
                }
            }
        }
        return result;
    }

    /**
     * 生成实例
     *
     * @return ExtensionRegistry
     */
    public static ExtensionRegistry getGeneratedInstance() {
        ExtensionRegistry result = generatedInstance;
        if (result != null) {
            return result;
        }
        Class<ExtensionRegistry> clazz = ExtensionRegistry.class;
        synchronized (clazz) {
            result = generatedInstance;
            if(result!= null){
                return result;
            }
            // Loads once under the lock. The second null check stops two racing threads from both
            // running the loader.
            generatedInstance = result = ExtensionRegistryLoader.load(ExtensionRegistry.class);
            return result;
        }
    }
}
