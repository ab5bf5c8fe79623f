/*
 * Routes every link the WebView follows back through Principal and watches each page load with a
 * 60-second watchdog thread. It reports login, session and connection outcomes to the activity by
 * matching the URL. onPageStarted arms the watchdog and sets timeout, and onPageFinished or
 * onReceivedError clear it so the sleeping thread later shows nothing. padre must be set before
 * the WebView uses this client, because every callback dereferences it.
 */
package com.ralrara;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ClienteWeb extends WebViewClient 
{
	public Principal padre;
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
    	 // Returning true tells the WebView the client handled the link; the load is re-issued
    	 // through cargarURL, so it still opens in the same WebView and passes through
    	 // onPageStarted again.
    	 padre.cargarURL(url);
    	 return true;
	}
	
	/* 
	 * Cada vez que comienza la carga de una página,
	 * la APP realiza una acción u otra según la URL.
	 * Si la página no termina de cargarse en 60 segundos,
	 * la APP da un error de TimeOut.
	 */
	volatile Thread runner;
	private boolean timeout;
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		timeout=true;
		// Only one watchdog runs at a time: interrupting the previous thread wakes its sleep, so
		// it exits through the empty catch without warning.
		if(runner!=null)
		{
			runner.interrupt();
			runner=null;
		}
		runner = new Thread(new Runnable()
		{
            public void run()
            {
				try
				{
					Thread.sleep(60*1000);
					if(timeout)
					{
						//El aviso se muestra en el hilo de la interfaz
						padre.runOnUiThread(new Runnable()
						{
							public void run()
							{
								padre.errorConexion(0, "TimeOUT", "TimeOUT");
							}
						});
					}
				} catch (InterruptedException e) {}
			}
		});
		runner.start();
		if (url.indexOf("form.php?ERROR=1")>=0)
		{
			padre.usuarioIncorrecto();
			// A rejected login stops the watchdog at once, so no timeout dialog follows the login
			// error.
			runner.interrupt();
		}
		else if(url.indexOf("index.php?login=1")>=0)
			padre.usuarioCorrecto();
		else if(url.indexOf("validate.php?ERROR=1")>=0)
			padre.sessionCaducada();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		padre.errorConexion(errorCode, description, failingUrl);
		timeout=false;
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		if(url.indexOf("index.php")>=0)
			padre.mostrarVistaWeb();
		timeout=false;
	}
}
