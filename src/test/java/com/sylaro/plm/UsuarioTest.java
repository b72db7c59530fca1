/*
 * Exercises the Usuario tab as a user would: helpers wait for each view to be shown, focus and
 * type into fields, tap buttons or action-bar tabs, and read and close the latest alert dialog.
 * The first tests cover log-in, log-out, registration, account change and password recovery; the
 * later ones the checks they rest on. New account names join "u", a base-36 time stamp taken once
 * per class load and a counter, so accounts left on the server by earlier runs or tests do not
 * collide. Every test begins with a closed session and a fresh launch.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sylaro.ventamovil.model.LogedUser;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Usuario tab from the launcher against the ticket-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsuarioTest {

    private static final String BASE = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Static so the count keeps growing across test instances, since JUnit makes a new instance
     * for each test; the first name ends in 1.
     */
    private static int usuarios;
    private Activity app;

    @Before
    public void abre() {
        LogedUser.closeSession();
        app = AppRun.launch();
    }

    // ------------------------------------------------------------ one test per job

    @Test
    public void iniciaSesion() {
        entra("demo", "demo1234");
        // The account screen shows the full name and the mail on two lines, and the user id "1"
        // must be saved in the default preferences.
        assertEquals("Demo Usuario Prueba\ndemo@example.com", cuenta());
        assertTrue(LogedUser.isLogedIn());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(LogedUser.SHARED_USR_ID_KEY, null));
    }

    @Test
    public void cierraSesion() {
        entra("demo", "demo1234");
        cuenta();
        // After closing the session the log-in form must stay, through a switch to another tab and
        // back and through a fresh launch, so no session is kept in memory or in preferences.
        pulsa(R.id.buttonCerrar);
        vista(R.id.buttonIniciar);
        assertFalse(LogedUser.isLogedIn());
        pestana("Pestaña de horarios");
        pestana("Pestaña de usuario");
        vista(R.id.buttonIniciar);
        app = AppRun.launch();
        vista(R.id.buttonIniciar);
        assertFalse(LogedUser.isLogedIn());
    }

    @Test
    public void registra() {
        String usuario = nuevoUsuario();
        assertEquals("Usuario creado correctamente.", daDeAlta(usuario));
        // The account just registered must log in at once with the password given at registration.
        entra(usuario, "clave1");
        assertEquals("Ana Gil Sanz\n" + usuario + "@example.com", cuenta());
    }

    @Test
    public void modificaCuenta() {
        String usuario = nuevoUsuario();
        daDeAlta(usuario);
        entra(usuario, "clave1");
        cuenta();
        // Name and password change in one submission; the new name must survive a tab switch and
        // the new password must work after logging out.
        pulsa(R.id.buttonModificar);
        escribe(R.id.editTextName, "Eva");
        pulsa(R.id.buttonUpdatePass);
        escribe(R.id.editTextPassRegistro, "clave1");
        escribe(R.id.editTextPassNuevaRegistro, "clave2");
        pulsa(R.id.buttonDatoSiguiente);
        assertEquals("Datos de usuario modificados correctamente.", mensaje());
        assertEquals("Eva Gil Sanz\n" + usuario + "@example.com", cuenta());
        pestana("Pestaña de horarios");
        pestana("Pestaña de usuario");
        assertEquals("Eva Gil Sanz\n" + usuario + "@example.com", cuenta());
        pulsa(R.id.buttonCerrar);
        entra(usuario, "clave2");
        assertEquals("Eva Gil Sanz\n" + usuario + "@example.com", cuenta());
    }

    @Test
    public void recuperaContrasena() {
        // An unknown mail gives an error and leaves the form open, so the second mail goes into
        // the same field; success returns to the log-in form.
        pulsa(R.id.buttonRecordarPass);
        escribe(R.id.editTextMailRecuperar, "nadie@example.com");
        pulsa(R.id.buttonRecordarPassEnviar);
        assertEquals("No se encuentra el email especificado. Por favor compruebe su email y vuelva a intentarlo.", mensaje());
        escribe(R.id.editTextMailRecuperar, "demo@example.com");
        pulsa(R.id.buttonRecordarPassEnviar);
        assertEquals("Se le enviará una nueva contraseña a su email en breve.", mensaje());
        vista(R.id.buttonIniciar);
    }

    // ------------------------------------------------------------ the rules they rest on

    @Test
    public void inicioRechazado() {
        // An empty password and a wrong password each give their own message, and the log-in form
        // stays with no session.
        entra("demo", "");
        assertEquals("Por favor, rellene usuario y contraseña", mensaje());
        entra("demo", "otra1234");
        assertEquals("El usuario o la contraseña no son válidos o el acceso está restringido, por favor inténtelo de nuevo.", mensaje());
        vista(R.id.buttonIniciar);
        assertFalse(LogedUser.isLogedIn());
    }

    @Test
    public void compruebaFormulario() {
        String usuario = nuevoUsuario(), mail = usuario + "@example.com";
        pulsa(R.id.buttonRegistrar);
        // Each call varies one field from valid: empty user, a 3-character password, a malformed
        // mail, then differing mails; the form stays open after each message.
        rellena("", "clave1", mail, mail);
        assertEquals("No puede haber campos vacíos", mensaje());
        rellena(usuario, "abc", mail, mail);
        assertEquals("Mínimo 4 caracteres", mensaje());
        rellena(usuario, "clave1", "no-es-mail", "no-es-mail");
        assertEquals("No es un mail válido.", mensaje());
        rellena(usuario, "clave1", mail, "otro" + mail);
        assertEquals("No coinciden los emails.", mensaje());
        vista(R.id.buttonDatoSiguiente);
    }

    @Test
    public void usuarioOcupado() {
        String usuario = nuevoUsuario();
        pulsa(R.id.buttonRegistrar);
        // "demo" already exists on the server, so besides the dialog the user field carries the
        // inline error "Ya existe".
        rellena("demo", "clave1", usuario + "@example.com", usuario + "@example.com");
        assertEquals("El nombre de usuario no es válido. El usuario ya existe, por favor seleccione otro nombre de usuario y vuelva a intentarlo.", mensaje());
        assertEquals("Ya existe", ((TextView) vista(R.id.editTextUserRegistro)).getError().toString());
    }

    // ------------------------------------------------------------ the user's hands

    private static String nuevoUsuario() {
        // With BASE "abc" the calls give "uabc1", then "uabc2".
        return "u" + BASE + (++usuarios);
    }

    /** The shown view with this id, once the app shows it. */
    private View vista(int id) {
        // Returns null until the view exists and isShown, meaning it and all its ancestors are
        // visible, so waitFor keeps waiting and views of a hidden tab are never used.
        return AppRun.waitFor(() -> {
            View v = app.findViewById(id);
            return v != null && v.isShown() ? v : null;
        });
    }

    /** Into the field, as a finger does: focus it, then type. */
    private void escribe(int id, String texto) {
        View campo = vista(id);
        // Requesting focus first lets any focus-change listener on the field that loses focus run
        // before the new text is set.
        campo.requestFocus();
        ((TextView) campo).setText(texto);
    }

    private void pulsa(int id) {
        vista(id).performClick();
    }

    /** Taps the action-bar tab whose icon is described so, and waits until it is selected. */
    private void pestana(String nombre) {
        ArrayList<View> tab = new ArrayList<View>();
        // The match is the view carrying the content description; the click goes to its parent,
        // then the wait checks the selected tab's description.
        app.getWindow().getDecorView().findViewsWithText(tab, nombre, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) tab.get(0).getParent()).performClick();
        AppRun.waitFor(() -> nombre.contentEquals(app.getActionBar().getSelectedTab().getContentDescription()));
    }

    private void entra(String usuario, String pass) {
        escribe(R.id.editTextUser, usuario);
        escribe(R.id.editTextPass, pass);
        pulsa(R.id.buttonIniciar);
    }

    /** Registers the user with password "clave1" and contact Ana Gil Sanz; gives the message shown. */
    private String daDeAlta(String usuario) {
        pulsa(R.id.buttonRegistrar);
        rellena(usuario, "clave1", usuario + "@example.com", usuario + "@example.com");
        // mensaje closes the dialog with its positive button before returning its text.
        return mensaje();
    }

    private void rellena(String usuario, String pass, String mail, String mailRepe) {
        escribe(R.id.editTextUserRegistro, usuario);
        escribe(R.id.editTextPassRegistro, pass);
        escribe(R.id.editTextName, "Ana");
        escribe(R.id.editTextApe1, "Gil");
        escribe(R.id.editTextApe2, "Sanz");
        // DNI, phone and contact name are fixed; only user, password and the two mails vary
        // between calls.
        escribe(R.id.editTextDni, "12345678Z");
        escribe(R.id.editTextTelefono, "600111222");
        escribe(R.id.editTextMail, mail);
        escribe(R.id.editTextMailRepe, mailRepe);
        pulsa(R.id.buttonDatoSiguiente);
    }

    /** The account screen's text. */
    private String cuenta() {
        return ((TextView) vista(R.id.textViewNombre)).getText().toString();
    }

    /** The message now shown, closed with its Ok button. */
    private String mensaje() {
        // Only a latest dialog that is still showing counts, so a dialog closed by an earlier call
        // is not read again.
        AlertDialog dialogo = AppRun.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        // The shadow keeps the message after the click closes the dialog, so it can be read
        // afterwards.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(dialogo).getMessage().toString();
    }
}
