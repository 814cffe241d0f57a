package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the part of Android that runs an app's services, which Robolectric only records.
 * It creates each started or bound service of the app with Robolectric (one instance per class, as
 * Android does), delivers its start intents (an IntentService handles them on its own worker
 * thread), hands the service's binder to each connection, destroys a service that stopped itself
 * or lost its last connection without being started, and runs the main looper. Robolectric
 * loads ContextImpl's shadow, {@link HostContext}, from robolectric.properties.
 */
public final class ServiceHost {
    private static Application application;
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static int startId;

    private ServiceHost() {
    }

    /** The service's running instance, or null. */
    public static <T extends Service> T get(Class<T> serviceClass) {
        forgetOtherApplication();
        return serviceClass.cast(services.get(serviceClass.getName()));
    }

    /** Runs services and the main looper until nothing is left to do for a moment. */
    public static void settle() {
        settleUntil(() -> false, 1500);
    }

    /** Runs services and the main looper until condition holds; false when timeoutMillis passed first. */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            busy |= workersBusy();
            quietRounds = busy ? 0 : quietRounds + 1;
            if (quietRounds >= 20) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts the started services' intents and ends the services that stopped; true if it did any. */
    private static boolean deliver() {
        forgetOtherApplication();
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Service service = service(intent.getComponent());
            // Start ids here come from one counter shared by all services, while Android numbers
            // each service's starts from 1.
            lastStartIds.put(intent.getComponent().getClassName(), ++startId);
            service.onStartCommand(intent, 0, startId);
            delivered = true;
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
            delivered = true;
        }
        for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
            int stopId = shadowOf(entry.getValue()).getStopSelfId();
            boolean stopped = shadowOf(entry.getValue()).isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()));
            if (stopped && !isBound(entry.getKey())) {
                destroy(entry.getKey());
                delivered = true;
            }
        }
        return delivered;
    }

    /** IntentService workers and AsyncTask threads that are running, not waiting for work. */
    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBound(String className) {
        for (ComponentName component : connections.values()) {
            if (component.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + component, e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private static void destroy(String className) {
        Service service = services.remove(className);
        lastStartIds.remove(className);
        if (service != null) {
            service.onDestroy();
        }
    }

    private static void forgetOtherApplication() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            lastStartIds.clear();
            connections.clear();
        }
    }

    static boolean bind(Intent intent, ServiceConnection connection) {
        forgetOtherApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            return false;
        }
        connections.put(connection, component);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (component.equals(connections.get(connection))) {
                // onBind runs for every bind here; Android calls it once per distinct intent and
                // hands that binder to later connections.
                connection.onServiceConnected(component, service(component).onBind(intent));
            }
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        ComponentName component = connections.remove(connection);
        if (component != null && !isBound(component.getClassName())
                && !lastStartIds.containsKey(component.getClassName())) {
            destroy(component.getClassName());
        }
    }

    /** Sends the app's binds and unbinds to the host; starts are recorded by Robolectric. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return ServiceHost.bind(intent, connection);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            ServiceHost.unbind(connection);
        }
    }
}
