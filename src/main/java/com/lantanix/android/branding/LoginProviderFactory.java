package com.lantanix.android.branding;

import com.lantanix.android.branding.hightail.HightailLoginProvider;
import com.lantanix.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for creating LoginProviders. See {@link LoginProvider LoginProvider}.
 */
public class LoginProviderFactory {

    private static final String TAG = LoginProviderFactory.class.getSimpleName();
    /**
     * Returned on any reflection failure, so getProvider never returns null.
     */
    private static final LoginProvider DEFAULT_PROVIDER = new HightailLoginProvider();

    private LoginProviderFactory() {
        // Factory, should not be instantiated
    }

    /** Manufactures a {@link LoginProvider LoginProvider} given the current white label
     * {@link Brand Brand} for the app. */
    @NotNull
    public static LoginProvider getProvider(@NotNull Brand currentBrand) {
        LoginProvider provider;
        try {
            // The class name comes from Brand and must name a LoginProvider with an accessible
            // no-argument constructor.
            Class<LoginProvider> providerClass =
                    (Class<LoginProvider>) Class.forName(currentBrand.getLoginProviderClass());
            Constructor<LoginProvider> ctor = providerClass.getDeclaredConstructor();
            // A new provider is built on every call; only the fallback instance is shared.
            provider = ctor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 InstantiationException | IllegalAccessException e) {
            // The failure is logged and not rethrown, so a wrong class name shows up only in the
            // log.
            Log.e(TAG, "Error creating login provider for brand: " + currentBrand + '.', e);
            Log.d(TAG, "Using default provider");
            provider = DEFAULT_PROVIDER;
        }
        return provider;
    }
}
