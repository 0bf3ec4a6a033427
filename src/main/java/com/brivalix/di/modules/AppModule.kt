/*
 * Puts the Application passed in at construction into the graph as a singleton, and provides its
 * application Context for any Context dependency.
 */
package com.brivalix.di.modules

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * For providing Application
 * For providing Context
 */
@Module
class AppModule(private val app: Application) {

    @Provides
    @Singleton
    internal fun provideApplication(): Application {
        return app
    }

    @Provides
    fun provideContext(): Context {
        return app.applicationContext
    }
}
