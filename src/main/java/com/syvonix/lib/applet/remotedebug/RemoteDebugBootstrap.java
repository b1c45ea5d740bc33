/*
 * Starts a remote inspector server for the app that serves the Console and Network inspector
 * modules. start wraps a launcher whose module list comes from ModuleBuilder, and launch runs that
 * launcher. The launcher's start wires session ids, a handler factory and a server config into an
 * InspectorServer, then starts the server. Each time the factory creates a handler, it builds a
 * fresh DomainRegistry and calls createModules again. ModuleBuilder relies on UniqueList to drop a
 * second module of the same class.
 */
package com.syvonix.lib.applet.remotedebug;

import android.app.Application;
import android.content.Context;

import com.syvonix.lib.applet.remotedebug.inspector.DomainAgent;
import com.syvonix.lib.applet.remotedebug.inspector.protocol.InspectorModule;
import com.syvonix.lib.applet.remotedebug.server.DebugSessionIds;
import com.syvonix.lib.applet.remotedebug.server.DomainRegistry;
import com.syvonix.lib.applet.remotedebug.server.FactoryHolder;
import com.syvonix.lib.applet.remotedebug.server.HandlerFactory;
import com.syvonix.lib.applet.remotedebug.server.InspectorHandler;
import com.syvonix.lib.applet.remotedebug.server.InspectorServer;
import com.syvonix.lib.applet.remotedebug.server.ServerConfig;
import com.syvonix.lib.applet.debugger.inspector.protocol.module.Console;
import com.syvonix.lib.applet.debugger.inspector.protocol.module.Network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import android.support.annotation.Nullable;

public class RemoteDebugBootstrap {

    /**
     * Start an inspector using the given application context.
     */
    public static void start(final Context context) {
        // Each createModules call makes a new ModuleBuilder, which matters because a builder can
        // only be built once.
        launch(new InspectorLauncher(context) {
            @Override
            protected Iterable<InspectorModule> createModules() {
                return new ModuleBuilder(context).build();
            }
        });
    }

    /**
     * Starts the inspector described by the given launcher.
     */
    public static void launch(InspectorLauncher launcher) {
        launcher.start();
    }

    /**
     * Construct a new inspector using a set of InspectorModules provided by the client.
     */
    public static abstract class InspectorLauncher {

        private final Context appContext;

        protected InspectorLauncher(Context context) {
            // Only the application context is stored, so the caller's own context is not kept by
            // the factory.
            appContext = context.getApplicationContext();
        }

        /**
         * Return the set of InspectorModules for use by the inspector, or null to register none.
         */
        @Nullable
        protected abstract Iterable<InspectorModule> createModules();

        final void start() {
            // The session ids come from the fixed label "_ide_remote", and the server config is
            // named "main".
            DebugSessionIds ids = DebugSessionIds.of("_ide_remote");
            InspectorFactory factory = new InspectorFactory();
            FactoryHolder factoryHolder = new FactoryHolder(factory);
            ServerConfig serverConfig = new ServerConfig("main", ids, factoryHolder);
            InspectorServer server = new InspectorServer(serverConfig);
            server.start();
        }

        private class InspectorFactory implements HandlerFactory {
            @Override
            public InspectorHandler create() {
                DomainRegistry registry = new DomainRegistry(appContext);
                Iterable<InspectorModule> modules = createModules();
                if (modules != null)
                    registry.register(new DomainRegistry.Default(), new DomainAgent(appContext, modules));
                return registry;
            }
        }
    }

    /**
     * Facilitates creation and retention of modules.
     */
    public static final class ModuleBuilder {

        private final Application application;

        private final UniqueList<InspectorModule> modules = new UniqueList<>();

        public ModuleBuilder(Context context) {
            // The cast requires that getApplicationContext returns an Application; any other type
            // throws ClassCastException.
            this.application = (Application) context.getApplicationContext();
        }

        /**
         * Adds Console and then Network, and finish locks the list. A second build on the same
         * builder throws IllegalStateException inside add.
         */
        public Iterable<InspectorModule> build() {
            ModuleBuilder builder = this;

            builder.add(new Console());
            builder.add(new Network(application));

            return builder.modules.finish();
        }

        private ModuleBuilder add(InspectorModule module) {
            // Modules are keyed by class name, so a second instance of the same class is dropped.
            modules.add(module.getClass().getName(), module);

            return this;
        }
    }

    /**
     * Prevents duplicates while adding to a list.
     */
    private static class UniqueList<T> {

        private final Set<String> names = new HashSet<>();
        private final Set<String> excluded = new HashSet<>();
        private final ArrayList<T> items = new ArrayList<>();

        private boolean finished;

        public void add(String name, T item) {
            checkNotFinished();
            // names.add returns false for a name already seen, so the first item added under a
            // name is the one kept.
            if (excluded.contains(name) || !names.add(name)) return;
            items.add(item);
        }

        /**
         * After finish, any further add throws. The returned Iterable is the internal list itself.
         */
        public Iterable<T> finish() {
            finished = true;
            return items;
        }

        private void checkNotFinished() {
            if (finished) {
                throw new IllegalStateException("Must not continue to build after finish()");
            }
        }
    }
}
