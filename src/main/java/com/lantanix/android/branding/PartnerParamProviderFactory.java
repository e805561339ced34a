/*
 * Builds the partner param provider for a brand by loading the class named in the brand entry and
 * invoking its no-argument constructor reflectively. Any reflection failure is logged and answered
 * with a shared default instance instead.
 */
package com.lantanix.android.branding;

import com.lantanix.android.branding.hightail.HightailParamProvider;
import com.lantanix.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory for creating PartnerParamProviders. See {@link PartnerParamProvider PartnerParamProvider}.
 */
public class PartnerParamProviderFactory {

    private static final String TAG = PartnerParamProviderFactory.class.getSimpleName();
    /**
     * Created once at class initialization; every fallback returns this same object, while each
     * successful load yields a new one.
     */
    private static final PartnerParamProvider DEFAULT_PROVIDER = new HightailParamProvider();

    private PartnerParamProviderFactory() {
        // Factory, should not be instantiated
    }

    /** Manufactures a {@link PartnerParamProvider PartnerParamProvider} given the current white label
     * {@link Brand Brand} for the app. */
    public static PartnerParamProvider getProvider(Brand currentBrand) {
        PartnerParamProvider provider;
        try {
            Class<PartnerParamProvider> providerClass =
                    (Class<PartnerParamProvider>) Class.forName(currentBrand.getPartnerParamProviderClass());
            // Found even if not public, but a non-accessible constructor makes newInstance throw
            // IllegalAccessException, which leads to the default.
            Constructor<PartnerParamProvider> ctor = providerClass.getDeclaredConstructor();
            provider = ctor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Error creating partner param provider for brand: " + currentBrand + '.', e);
            Log.d(TAG, "Using default provider");
            provider = DEFAULT_PROVIDER;
        }
        return provider;
    }
}
