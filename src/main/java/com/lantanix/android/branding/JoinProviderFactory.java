package com.lantanix.android.branding;

import com.lantanix.android.branding.hightail.HightailJoinProvider;
import com.lantanix.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for creating JoinProviders. See {@link JoinProvider JoinProvider}.
 */
public class JoinProviderFactory {

    /**
     * Returned on any reflection failure, so getProvider never returns null.
     */
    private static final JoinProvider DEFAULT_PROVIDER = new HightailJoinProvider();
    private static final String TAG = JoinProviderFactory.class.getSimpleName();

    private JoinProviderFactory () {
        // Factory, should not be instantiated
    }

    /** Manufactures a {@link JoinProvider JoinProvider} given the current white label
     * {@link Brand Brand} for the app. */
    @NotNull
    public static JoinProvider getProvider(@NotNull Brand currentBrand) {
        JoinProvider provider;
        try {
            // The class name comes from Brand and must name a JoinProvider with an accessible
            // no-argument constructor.
            Class<JoinProvider> providerClass =
                    (Class<JoinProvider>) Class.forName(currentBrand.getJoinProviderClass());
            Constructor<JoinProvider> ctor = providerClass.getDeclaredConstructor();
            // A new provider is built on every call; only the fallback instance is shared.
            provider = ctor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 InstantiationException | IllegalAccessException e) {
            // The failure is logged and not rethrown, so a wrong class name shows up only in the
            // log.
            Log.e(TAG, "Error creating join provider for brand: " + currentBrand + '.', e);
            Log.d(TAG, "Using default provider");
            provider = DEFAULT_PROVIDER;
        }
        return provider;
    }
}
