/*
 * Keeps a process-wide stack of named spans in ENTRIES, guarded by LOCK. Beginning a span appends
 * an entry with a fresh id, first dropping any earlier entry with the same key. endSpan removes
 * the newest entry with that key. Queries walk the stack from newest to oldest and collect the ids
 * a module may see, stopping at a matching isolated span; the first id is the current span and the
 * second is its parent. A separate concurrent map holds per-key default span ids, independent of
 * the stack.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class RumSpanUtil implements Proguard {
    /**
     * Every read and write of ENTRIES happens inside a synchronized block on this lock, because
     * ArrayList itself does no locking.
     */
    private static final Object LOCK = new Object();
    /**
     * Ordered oldest to newest, so the last element is the innermost span.
     */
    private static final List<RumSpanEntry> ENTRIES = new ArrayList<>();
    /**
     * A ConcurrentHashMap that LOCK does not guard; it maps a caller key to the id made by
     * createDefaultSpanId.
     */
    private static final ConcurrentMap<String, String> defaultSpanCache = new ConcurrentHashMap<>();

    private RumSpanUtil() {
    }

    /**
     * 开启一个全局标准 span。
     *
     * 有限作用域可以传入模块列表，例如 {@code ["account", "payment"]}。
     * 如果模块列表为 null，则该 span 对所有模块可见。
     */
    public static void beginSpan(String key) {
        beginSpan(key, null);
    }

    public static void beginSpan(String key, List<String> modules) {
        pushSpan(key, modules, false);
    }

    /**
     * 开启一个隔离 span。
     *
     * 传入模块列表后，只有命中的模块可获取它，并且外层 span 不会继续透出。
     */
    public static void beginIsolatedSpan(String key, List<String> modules) {
        pushSpan(key, modules, true);
    }

    public static void endSpan(String key) {
        synchronized (LOCK) {
            // Scanning from the end removes only the newest entry with this key; an unknown key
            // leaves the stack unchanged.
            for (int i = ENTRIES.size() - 1; i >= 0; i--) {
                if (ENTRIES.get(i).key.equals(key)) {
                    ENTRIES.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * 获取标准 span。
     *
     * 返回当前模块可见的最新标准 span 或隔离 span。
     * 隔离 span 命中后不会继续返回外层 span。
     */
    public static String currentSpanIdForModule(String moduleName) {
        // Example: stack [A unscoped, B scoped to ["payment"]]; "payment" sees [B, A] and gets B,
        // while "account" sees only [A] and gets A.
        List<String> spanIds = visibleSpanIdsForModule(moduleName);
        return spanIds.isEmpty() ? null : spanIds.get(0);
    }

    /**
     * 获取父级 span。
     *
     * 标准 span 会返回上一层可见 span；
     * 隔离 span 不会继续返回外层 span，因此通常也不会有 parent。
     */
    public static String currentParentSpanIdForModule(String moduleName) {
        List<String> spanIds = visibleSpanIdsForModule(moduleName);
        // After a matching isolated span the list holds one id, so this returns null.
        return spanIds.size() < 2 ? null : spanIds.get(1);
    }

    private static void pushSpan(String key, List<String> modules, boolean isolated) {
        // The id is built outside the lock; only the list update needs it.
        RumSpanEntry entry = new RumSpanEntry(key, createSpanId(key), modules, isolated);
        synchronized (LOCK) {
            // 同 key 再次 begin 时，先移除旧 span，只保留当前最新一跳。
            Iterator<RumSpanEntry> iterator = ENTRIES.iterator();
            // Since pushSpan is the only place that adds entries and it first removes a same-key
            // entry, the stack holds at most one entry per key, and a re-begun key moves to the
            // top.
            while (iterator.hasNext()) {
                if (iterator.next().key.equals(key)) {
                    iterator.remove();
                    break;
                }
            }
            ENTRIES.add(entry);
        }
    }

    /**
     * Index 0 of the result is the innermost visible span. An isolated span that does not match is
     * skipped and does not hide outer spans. A null module sees only unscoped standard spans.
     */
    private static List<String> visibleSpanIdsForModule(String moduleName) {
        synchronized (LOCK) {
            if (ENTRIES.isEmpty()) {
                return Collections.emptyList();
            }

            List<String> result = new ArrayList<>();
            for (int i = ENTRIES.size() - 1; i >= 0; i--) {
                RumSpanEntry entry = ENTRIES.get(i);
                if (entry.isolated) {
                    // 隔离 span 命中后直接返回，当前只保留该 span 的 spanId，不向外继续透出 parent。
                    if (moduleName != null && entry.modules != null && entry.modules.contains(moduleName)) {
                        result.add(entry.spanId);
                        return result;
                    }
                    continue;
                }

                // 标准 span 没有限定模块时对所有模块生效。
                if (entry.modules == null) {
                    result.add(entry.spanId);
                    continue;
                }

                // 限定模块后只对命中的模块可见。
                if (moduleName != null && entry.modules.contains(moduleName)) {
                    result.add(entry.spanId);
                }
            }
            return result;
        }
    }

    /**
     * The id is prefixed with "default", not with the key; the key only indexes the cache, and a
     * second call replaces the earlier id.
     */
    public static String createDefaultSpanId(String key) {
        String spanId = createSpanId("default");
        defaultSpanCache.put(key, spanId);
        return spanId;
    }

    public static String getDefaultSpanId(String key) {
        // Null if no id was created for this key or it was removed.
        return defaultSpanCache.get(key);
    }

    public static String removeDefaultSpanId(String key) {
        return defaultSpanCache.remove(key);
    }

    private static String createSpanId(String key) {
        // Removing the four hyphens from the 36-character UUID leaves 32 hex characters, so ids
        // look like "key:" followed by 32 lowercase hex digits.
        return key + ":" + UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
    }


    static void clearForTests() {
        // Empties only the span stack; defaultSpanCache is left as is.
        synchronized (LOCK) {
            ENTRIES.clear();
        }
    }

    /**
     * A null module list makes a standard span visible to every module, but an isolated span with
     * null modules never matches. The list is held by reference, so a caller's later changes to it
     * affect visibility.
     */
    private static final class RumSpanEntry {
        private final String key;
        private final String spanId;
        private final List<String> modules;
        private final boolean isolated;

        private RumSpanEntry(String key, String spanId, List<String> modules, boolean isolated) {
            this.key = key;
            this.spanId = spanId;
            this.modules = modules;
            this.isolated = isolated;
        }
    }
}
