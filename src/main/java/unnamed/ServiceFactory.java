/*
 * Provider-backed factory: each get() reads the context and config providers and builds a new
 * ServiceImpl from them. The static create and newInstance let callers obtain a factory or a
 * ServiceImpl without going through get().
 */
package unnamed;

import android.content.Context;

import javax.inject.Provider;

public final class ServiceFactory implements ar0 {

    public final Provider contextProvider;
    public final Provider dependencyProvider;

    public ServiceFactory( Provider contextProvider, Provider dependencyProvider) {
        this.contextProvider = contextProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static ServiceFactory create( Provider provider, Provider provider2) {
        return new ServiceFactory(provider, provider2);
    }

    public static ServiceImpl newInstance(Context context, ServiceConfig serviceConfig) {
        return new ServiceImpl(context, serviceConfig);
    }

    @Override
    public ServiceImpl get() {
        return newInstance((Context) this.contextProvider.get(), (ServiceConfig) this.dependencyProvider.get());
    }
}
