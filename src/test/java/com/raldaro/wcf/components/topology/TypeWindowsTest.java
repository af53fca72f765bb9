package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.data.wcfdo.Type;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class TypeWindowsTest {

    private static <T> T proxy(Class<T> type, final Object superType) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object self, java.lang.reflect.Method method, Object[] args) {
                // Identity equality and hash codes let each proxy act as a distinct key in maps.
                if (method.getName().equals("equals")) {
                    return self == args[0];
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(self);
                }
                // Every other method answers null, so a type only reports its supertype and a
                // chain stops when that is null.
                return method.getName().equals("getSuperType") ? superType : null;
            }
        }));
    }

    @Test
    public void missingLevelsAreFilledFromTheNearestButMinisculeIsNot() {
        Window maximized = proxy(Window.class, null);
        Map<Enums.ZoomLevel, Window> windows = new EnumMap<Enums.ZoomLevel, Window>(Enums.ZoomLevel.class);
        windows.put(Enums.ZoomLevel.maximized, maximized);

        // With the fixed style, the one maximized window fills minimized and normal, while
        // miniscule stays absent.
        TypeWindows.normalize(windows, Enums.ZoomStyle.fixed);

        assertSame(maximized, windows.get(Enums.ZoomLevel.minimized));
        assertSame(maximized, windows.get(Enums.ZoomLevel.normal));
        assertFalse(windows.containsKey(Enums.ZoomLevel.miniscule));
    }

    @Test
    public void proportionalZoomShowsTheNormalWindowWhenMinimized() {
        Window minimized = proxy(Window.class, null);
        Window normal = proxy(Window.class, null);
        Map<Enums.ZoomLevel, Window> windows = new EnumMap<Enums.ZoomLevel, Window>(Enums.ZoomLevel.class);
        windows.put(Enums.ZoomLevel.minimized, minimized);
        windows.put(Enums.ZoomLevel.normal, normal);

        // With the proportional style, even the given minimized window is replaced by the normal
        // one, which also fills maximized.
        TypeWindows.normalize(windows, Enums.ZoomStyle.proportional);

        assertSame(normal, windows.get(Enums.ZoomLevel.minimized));
        assertSame(normal, windows.get(Enums.ZoomLevel.maximized));
    }

    @Test
    public void aTypeWithoutWindowsUsesItsSuperTypesAndMissesAreRemembered() {
        Type base = proxy(Type.class, null);
        Type derived = proxy(Type.class, base);
        Type other = proxy(Type.class, null);
        TypeMapLookup<String> lookup = new TypeMapLookup<String>();
        lookup.put(base, "base window");

        // The derived type has no entry of its own, so the lookup climbs to base and reports base
        // as the type it found.
        assertEquals("base window", lookup.get(derived));
        assertSame(base, lookup.getWithFoundType(derived).getSecond());
        assertTrue(lookup.hasMatch(derived));
        // The other type has no supertype, so nothing is found and the lookup then records it as a
        // type with no match.
        assertNull(lookup.get(other));
        assertTrue(lookup.isNonMatchingType(other));
    }
}
