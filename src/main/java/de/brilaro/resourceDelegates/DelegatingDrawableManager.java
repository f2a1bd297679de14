package de.brilaro.resourceDelegates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class that wraps the reflect calls required to add custom inflate delegates to the drawable manager.
 *
 */
@SuppressWarnings("unchecked")
public class DelegatingDrawableManager {

    /**
     * The lint suppression is needed because AppCompatDrawableManager.get() is a restricted API.
     */
    @SuppressLint("RestrictedApi")
    private static AppCompatDrawableManager DRAWABLE_MANAGER = AppCompatDrawableManager.get();
    private static Class INFLATE_DELEGATE_CLASS;
    private static Method ADD_DELEGATE_METHOD;

    static {
        // Lookup failures are only printed. The fields then stay null, and later calls to
        // wrapDelegate or addDelegate fail.
        try {
            INFLATE_DELEGATE_CLASS = Class.forName("android.support.v7.widget.AppCompatDrawableManager$InflateDelegate");
            ADD_DELEGATE_METHOD = AppCompatDrawableManager.class.getDeclaredMethod("addDelegate", String.class, INFLATE_DELEGATE_CLASS);
            // addDelegate is not public, so it must be made accessible before it can be invoked.
            ADD_DELEGATE_METHOD.setAccessible(true);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the public delegate in a dynamic proxy implementing the internal inflate delegate interface.
     *
     * @param delegate public delegate to be added
     * @return Proxy instance
     */
    protected static Object wrapDelegate(@NonNull final InflateDelegate delegate) {
        // AppCompatDrawableManager's class loader is used so that the internal interface resolves
        // from the same loader. The handler relies on the argument order context, parser, attrs,
        // theme.
        return Proxy.newProxyInstance(AppCompatDrawableManager.class.getClassLoader(),
                new Class[]{INFLATE_DELEGATE_CLASS},
                (proxy, method, args) -> delegate.createFromXmlInner((Context) args[0], (XmlPullParser) args[1], (AttributeSet) args[2], (android.content.res.Resources.Theme) args[3]));
    }


    /**
     * Adds a public delegate for a tag
     *
     * @param tagName  tagName
     * @param delegate public delegate
     */
    public static void addDelegate(@NonNull String tagName, @NonNull final InflateDelegate delegate) {
        if (ADD_DELEGATE_METHOD == null) {
            throw new IllegalStateException("AppCompatDrawableManager inflate delegate API not available in this support library version");
        }
        try {
            // Reflection errors and exceptions thrown by addDelegate itself are rethrown
            // unchecked.
            ADD_DELEGATE_METHOD.invoke(DRAWABLE_MANAGER, tagName, wrapDelegate(delegate));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Public duplicate of {@link android.support.v7.widget.AppCompatDrawableManager.InflateDelegate}
     */
    public interface InflateDelegate {

        Drawable createFromXmlInner(@NonNull Context context, @NonNull XmlPullParser parser,
                                    @NonNull AttributeSet attrs, @Nullable Resources.Theme theme);

    }
}
