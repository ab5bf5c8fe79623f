/*
 * Login screen wrapped around a WebView. On start, saved credentials either trigger a direct
 * session check or show the form. The form posts the credentials, and ClienteWeb callbacks then
 * save or clear credentials and cookies and switch layouts. visibilidad holds the visibility
 * weblayout receives the next time mostrarVistaWeb runs, so each path sets it before that call.
 */
package com.ralrara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class Principal extends Activity implements View.OnClickListener
{
	private Button boton;
	private ClienteWeb clienteWeb;
    private WebView webview;
    private Button logout;
    private EditText usuario;
    private EditText password;
    private RelativeLayout weblayout;
    private RelativeLayout loadinglayout;
    /**
     * Starts as GONE, so the web layout stays hidden until a login path sets VISIBLE; only
     * mostrarVistaWeb reads it.
     */
    private int visibilidad=View.GONE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        clienteWeb = new ClienteWeb();
        // Set before the client is attached and before any load, since ClienteWeb calls back
        // through padre.
        clienteWeb.padre=this;
        webview = findViewById(R.id.webview);
        boton = findViewById(R.id.boton);
        logout = findViewById(R.id.logout);
        usuario = findViewById(R.id.usuario);
        password = findViewById(R.id.pass);
        weblayout = findViewById(R.id.weblayout);
        loadinglayout = findViewById(R.id.loadinglayout);
        
        boton.setOnClickListener(this);
        logout.setOnClickListener(this);
        
        webview.setWebViewClient(clienteWeb);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String userTmp = settings.getString("user", "");
        String passTmp = settings.getString("pass", "");
        
        usuario.setText(userTmp);
        password.setText(passTmp);
        
        // Both stored values must be non-empty; if either is missing, the form is shown instead.
        if(!"".equals(userTmp) && !"".equals(passTmp))
        {
        	// The form is hidden and the loading layout is shown while the session page loads;
        	// ClienteWeb's URL checks then pick success, re-login through sessionCaducada, or
        	// failure.
        	visibilidad=View.VISIBLE;
        	ocultarFormulario();
        	loadinglayout.setVisibility(View.VISIBLE);
        	cargarURL("https://user.portal.example/mapp/validate.php");
        }
        else
        {
	        mostrarFormulario();
	        // Without stored credentials, visibilidad stays GONE.
	        cargarURL("https://user.portal.example/manager/mapp/logout");
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	//Parar el aviso de TimeOut de la página que se estaba cargando
    	if(clienteWeb.runner!=null)
    		clienteWeb.runner.interrupt();
    	super.onDestroy();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
			case R.id.boton:
	        	// Each field needs more than three characters: "abcd" passes, while "abc" shows
	        	// the form error.
	        	if (usuario.getText().toString().length()>3 && password.getText().toString().length()>3)
	            {
	        		//Cargar URL
	            	cargarWeb();
	            	//Esconder teclado tras presionar
	        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
	            }
	        	else
	        		mostrarAviso("Form error","Fill all fields");
			break;
			case R.id.logout:
				hacerLogout();
			break;
		}   
    }
    
    public void mostrarAviso(String titulo, String texto)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(titulo);
    	builder.setMessage(texto);
		builder.setPositiveButton("OK",null);
		builder.create().show();
    }

	public void guardarUsuario()
    {
		//Guardar el usuario y contraseña si han sido correctos
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); 
        editor.putString("user", usuario.getText().toString());
        editor.putString("pass", password.getText().toString());
        // commit writes synchronously, so the values are stored before the cookies are synced.
        editor.commit();
        
        //Sincronizar las cookies
        CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
    }
    
    public void borrarUsuario()
    {
        //Borrar el usuario y la contraseña
		password.getText().clear();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); 
        editor.clear();
        editor.commit();
    }
    
    public void cargarWeb()
    {
		visibilidad=View.VISIBLE;
    	loadinglayout.setVisibility(View.VISIBLE);
    	// Each value is URL-encoded, so a password such as "a&b" is sent as "a%26b" and cannot
    	// split the form body.
    	String postData = "user="+codificar(usuario.getText().toString())+"&password="+codificar(password.getText().toString());
    	byte[] post=EncodingUtils.getBytes(postData, "BASE64");
    	// The page this post leads to fires onPageStarted, where an index.php?login=1 URL counts
    	// as success and form.php?ERROR=1 as failure.
    	webview.postUrl("https://user.portal.example/mapp/form.php", post);
    }
    
    //Codificar un valor para enviarlo en el formulario
    private String codificar(String valor)
    {
    	try
    	{
    		return URLEncoder.encode(valor, "UTF-8");
    	} catch (UnsupportedEncodingException e)
    	{
    		// UTF-8 is always supported on the platform, so in practice this branch does not run.
    		return valor;
    	}
    }
    
    public void cargarURL(String url)
    {
    	webview.loadUrl(url);
    }
    
	public void usuarioCorrecto()
	{
		guardarUsuario();
    	// With VISIBLE set, the web layout appears once onPageFinished reaches the index page.
    	visibilidad=View.VISIBLE;
	}
	
	public void usuarioIncorrecto()
	{
		mostrarAviso("Login failure","Wrong user or password.");
		visibilidad=View.GONE;
		// With visibilidad GONE, mostrarVistaWeb hides both the loading and web layouts. The
		// stored credentials and all cookies are then cleared, so the next start shows the form.
		mostrarFormulario();
		mostrarVistaWeb();
		borrarUsuario();
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
	    CookieSyncManager.getInstance().sync();
	}
	
	public void errorConexion(int errorCode, String description, String failingUrl)
	{
		mostrarAviso("Failed to load","Check you internet connection");
		// Layouts reset the same way as after a failed login, but credentials and cookies are
		// kept, so a later start retries with the stored values; a watchdog timeout arrives here
		// with code 0.
		visibilidad=View.GONE;
		mostrarFormulario();
		mostrarVistaWeb();
	}
    
    private void hacerLogout()
    {
    	borrarUsuario();
    	mostrarFormulario();
		usuario.requestFocus();
		visibilidad=View.GONE;
    	mostrarVistaWeb();
    	// The logout page loads after the stored credentials are cleared, and all cookies are
    	// removed afterwards.
    	cargarURL("https://user.portal.example/manager/mapp/logout");
    	CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
    
    public void mostrarVistaWeb()
    {
    	loadinglayout.setVisibility(View.GONE);
    	// The loading layout is always hidden; the web layout takes whatever visibilidad the last
    	// path set.
    	weblayout.setVisibility(visibilidad);
    }
    
    public void mostrarFormulario()
    {
    	usuario.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		boton.setVisibility(View.VISIBLE);
    }
    
    public void ocultarFormulario()
    {
    	usuario.setVisibility(View.GONE);
		password.setVisibility(View.GONE);
		boton.setVisibility(View.GONE);
    }
    
    public void sessionCaducada()
    {
    	// An expired session re-posts whatever is in the form fields, which were filled from
    	// preferences at start, so the user is logged in again without seeing the form.
    	loadinglayout.setVisibility(View.GONE);
    	cargarWeb();
    }
}
