package com.sylaro.plm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.elements.MyDatePickerDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ticketserver.ServerControl;
import ticketserver.TicketServer;

/**
 * The host's part, as Android does it: the ticket-server stand-in on this machine, the app
 * started from the manifest's launcher activity, and the main looper run while it works.
 */
public final class AppRun {

    private static TicketServer server;
    private static int port;

    private AppRun() {
    }

    /** One stand-in per JVM: the app reads the server setting once, when its configuration is made. */
    public static synchronized TicketServer server() {
        if (server == null) {
            server = TicketServer.start(port);
            port = java.net.URI.create(server.getUrl()).getPort();
            System.setProperty("ventamovil.server", server.getUrl());
        }
        return server;
    }

    /** Stops the stand-in; the next server() starts a fresh one on the same port. */
    public static synchronized void stopServer() {
        server().stop();
        server = null;
    }

    /** Starts the launcher activity and runs it until it opens the next one, which is returned started. */
    public static Activity launch() {
        Activity splash = splash();
        return start(waitFor(() -> shadowOf(splash).getNextStartedActivity()));
    }

    /** Starts the manifest's launcher activity, as Android does. */
    public static Activity splash() {
        server();
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(activity, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the value is there (not null, not false); fails after 20 s. */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The texts of the shown TextViews (buttons too) under the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The shown view whose text is this one, or null. */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the button and picks the item with this text in the list dialog it opens. */
    public static void pick(Activity activity, int button, String item) {
        ShadowAlertDialog.reset();
        activity.findViewById(button).performClick();
        AlertDialog list = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        List<CharSequence> items = Arrays.asList(shadowOf(list).getItems());
        if (!items.contains(item))
            throw new AssertionError(item + " not in " + items);
        shadowOf(list).clickOnItem(items.indexOf(item));
    }

    /** Sets the date of the date picker (fragment "datePicker") the button opens, and accepts it. */
    public static void fecha(Activity activity, View button, Calendar dia) {
        button.performClick();
        AlertDialog dialog = waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker");
            return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
        });
        DatePicker picker = dialog instanceof DatePickerDialog ? ((DatePickerDialog) dialog).getDatePicker()
                : ((MyDatePickerDialog) dialog).getDatePicker();
        picker.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today plus the days. */
    public static Calendar dia(int dias) {
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, dias);
        return dia;
    }

    /** The view if it is there and enabled, else null (for waitFor). */
    public static View enabled(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isEnabled() ? view : null;
    }

    /** In the Compra tab of the logged-in user: origin, destination and the outbound date, days from today. */
    public static void busca(Activity activity, String origen, String destino, int dias) {
        busca(activity, TabsActivity.EachTab.COMPRA, origen, destino, dias);
    }

    /** The same search in the given tab (Compra or Horarios). */
    public static void busca(Activity activity, TabsActivity.EachTab tab, String origen, String destino, int dias) {
        activity.getActionBar().getTabAt(tab.ordinal()).select();
        waitFor(() -> activity.findViewById(R.id.buttonOrigen));
        pick(activity, R.id.buttonOrigen, origen);
        waitFor(() -> enabled(activity, R.id.buttonDestino));
        pick(activity, R.id.buttonDestino, destino);
        fecha(activity, activity.findViewById(R.id.buttonIdaFecha), dia(dias));
    }

    /**
     * Books one ticket as a user does (busca, then the first service, the seat chosen for him, the
     * fare and contact data given, Acepto), leaving the payment screen started.
     */
    public static void book(Activity activity, String origen, String destino, int dias) {
        tarifas(activity, origen, destino, dias);
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonGreySiguiente)).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonDatoSiguiente)).performClick();
        waitFor(() -> enabled(activity, R.id.resumenButtonAcepto)).performClick();
    }

    /** busca, then the first service and the seat chosen for him, up to the fares step. */
    public static void tarifas(Activity activity, String origen, String destino, int dias) {
        busca(activity, origen, destino, dias);
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        waitFor(() -> {
            ViewGroup servicios = activity.findViewById(R.id.LstOpcionesIda);
            return servicios == null ? null : servicios.getChildAt(0);
        }).performClick();
        activity.findViewById(R.id.buttonHorariosSiguiente).performClick();
        waitFor(() -> enabled(activity, R.id.buttonAutobusSiguiente)).performClick();
    }

    /**
     * Plays the gateway page of the payment screen the activity started last: under Robolectric the
     * WebView runs no page, so this calls the page bridge ("Android"), pagoOK after marking the
     * booking paid on the stand-in, else pagoError as the stand-in's page does ("not paid"). The
     * screen's result goes back to the activity as Android hands it. Returns the booking's REF.
     */
    public static String pay(Activity activity, boolean pagado) {
        Intent pago = waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next != null && next.intent.hasExtra("msgUrlTpv") ? next.intent : null;
        });
        String ref = Uri.parse(pago.getStringExtra("msgUrlTpv")).getQueryParameter("Ds_Merchant_Order");
        if (pagado)
            ServerControl.pagar(server(), ref);
        Activity pasarela = start(pago);
        Object pagina = shadowOf((WebView) pasarela.findViewById(R.id.webview)).getJavascriptInterface("Android");
        try {
            Method metodo = pagado ? pagina.getClass().getMethod("pagoOK", String.class, String.class, String.class, String.class, String.class)
                    : pagina.getClass().getMethod("pagoError", String.class, String.class, String.class, String.class, String.class, String.class);
            metodo.setAccessible(true);
            if (pagado)
                metodo.invoke(pagina, ref, "", "0000", "", "");
            else
                metodo.invoke(pagina, ref, "Pago no realizado", "", "", "", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        waitFor(pasarela::isFinishing);
        shadowOf(activity).receiveResult(pago, shadowOf(pasarela).getResultCode(), shadowOf(pasarela).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return ref;
    }

    /**
     * Buys one ticket through the Compra tab of the logged-in user (book), paid by the test, and
     * goes on (Continuar) to the Billetes tab. Returns the booking's REF (the tickets' NUMREF).
     */
    public static String buy(Activity activity, String origen, String destino, int dias) {
        book(activity, origen, destino, dias);
        String ref = pay(activity, true);
        waitFor(() -> withText(activity.getWindow().getDecorView(), "Continuar")).performClick();
        waitFor(() -> activity.getActionBar().getSelectedNavigationIndex() == TabsActivity.EachTab.BILLETE.ordinal());
        return ref;
    }
}
