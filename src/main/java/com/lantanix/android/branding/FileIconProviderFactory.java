package com.lantanix.android.branding;

import com.lantanix.android.branding.hightail.HightailIconProvider;
import com.lantanix.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for creating and retrieving FileIconProviders, given the corresponding enum from Brand.
 * See {@link FileIconProvider FileIconProvider}.
 */
public class FileIconProviderFactory {

    /**
     * Shared fallback, created when the class loads and returned whenever reflection fails.
     */
    private static final FileIconProvider DEFAULT_PROVIDER = new HightailIconProvider();
    private static final String TAG = FileIconProviderFactory.class.getSimpleName();

    private FileIconProviderFactory() {
        // Factory, should not be instantiated
    }

    /** Manufactures a {@link FileIconProvider FileIconProvider} given the current white label
     * {@link Brand Brand} for the app. */
    @NotNull
    public static FileIconProvider getProvider(@NotNull Brand currentBrand) {
        FileIconProvider iconProvider;
        try {
            // The named class must implement FileIconProvider and have an accessible no-argument
            // constructor.
            Class<FileIconProvider> iconProviderClass =
                (Class<FileIconProvider>) Class.forName(currentBrand.getIconProviderClass());
            Constructor<FileIconProvider> ctor = iconProviderClass.getDeclaredConstructor();
            // Each successful call builds a new instance; only the fallback is shared.
            iconProvider = ctor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Error creating file icon provider for brand: " + currentBrand + '.', e);
            Log.d(TAG, "Using default provider");
            // Every listed reflection failure lands here, so the result is never null.
            iconProvider = DEFAULT_PROVIDER;
        }
        return iconProvider;
    }
}
