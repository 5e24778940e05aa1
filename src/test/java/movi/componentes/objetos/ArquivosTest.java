/*
 * Covers the round trip of files through a logged-in Aplicacao, using a web service that is
 * started once for the whole class. One test uploads a generated PNG through ImportaImagem. It
 * then finds the file by its package and downloads it again. The other test uploads a PDF as
 * Base64 through EnviaArquivo and downloads it byte for byte. It then deletes the file and checks
 * that neither a download nor a second delete succeeds. Before every test, conecta stores the
 * service's URL and logs in.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import movi.admin.inicio.actWelcome;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending, fetching and deleting files through the classes the screens use, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArquivosTest {
    /**
     * Shared by every test of the class: created in iniciaServico before any test runs and stopped
     * in paraServico after the last one.
     */
    private static ServidorWS ws;
    private Aplicacao app;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void conecta() {
        // The URL is written with commit, which writes synchronously, and before the Activity and
        // Aplicacao are created, so it is already stored when they start.
        RuntimeEnvironment.getApplication().getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).edit()
                .putString(Aplicacao.CHAVE_URL_BASE, ws.url()).commit();
        // Unlike CheckinTest, Aplicacao is built here on a fully set-up Activity rather than on
        // the Application.
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // The password goes through CriptografaSenha before the login call; a failed login fails
        // the test during setup, before its body runs.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
    }

    @Test
    public void imagemEnviadaVoltaPeloId() throws Exception {
        File foto = new File(app.ctx.getCacheDir(), "foto.png");
        // A 40×30 bitmap filled with red and written as PNG at quality 100; after the round trip
        // only its width and height are compared, not its bytes.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One-element arrays let the callback lambda store results, since a lambda may only
        // capture effectively final locals; index 0 holds the file id and index 1 the package id.
        long[] recebido = new long[2];
        String[] url = new String[1];
        // As PacoteArquivo adds a photo: a new package for the first one.
        ImportaImagem importa = new ImportaImagem(app, false, "D", true, 0, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, true, false, false);
        importa.OnUploaded = (idArquivo, idPacote, endereco, uri) -> {
            recebido[0] = idArquivo;
            recebido[1] = idPacote;
            url[0] = endereco;
        };
        importa.EnviaImagem(foto);
        // Polls at most 200 times, sleeping 25 ms and idling the main looper each time, so roughly
        // 5 s; the loop stops once a file id has arrived, and the assertion below fails if none
        // did.
        for (int i = 0; i < 200 && recebido[0] == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recebido[0] > 0);

        // Looking up the package id from the callback must return exactly the one file just sent.
        Geral.TBuscaPacoteResultado pacote = app.BuscaPacote("C", recebido[1], "");
        assertFalse(pacote.Erro);
        assertEquals(1, pacote.Arquivos.length);
        assertEquals(recebido[0], pacote.Arquivos[0].Id);

        // Downloads from the URL the package stores; the result's ArquivoUrl is then a local path,
        // which is read and decoded as a bitmap.
        Geral.TEnviaArquivoResultado baixado = app.DownloadFile(pacote.Arquivos[0].ArquivoUrl, "foto.jpg");
        assertFalse(baixado.Erro);
        byte[] bytes = Files.readAllBytes(new File(baixado.ArquivoUrl).toPath());
        Bitmap volta = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(40, volta.getWidth());
        assertEquals(30, volta.getHeight());
        // The URL given to OnUploaded must be the same one the package lists.
        assertEquals(url[0], pacote.Arquivos[0].ArquivoUrl);
    }

    @Test
    public void pdfBaixadoEhOArmazenadoEApagadoSome() throws Exception {
        // A tiny PDF kept as US-ASCII bytes so the downloaded copy can be compared byte for byte.
        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF".getBytes("US-ASCII");
        // As the lead chat sends a PDF.
        Geral.TEnviaArquivoResultado enviado = app.EnviaArquivo(Base64.encodeToString(pdf, Base64.DEFAULT), 0, app.Configuracoes.IdEmpresaGrupo,
                "application/pdf", "proposta.pdf", "F", false, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false);
        assertFalse(enviado.Erro);

        Geral.TEnviaArquivoResultado baixado = app.DownloadFile(enviado.ArquivoUrl, "arquivo.pdf");
        assertFalse(baixado.Erro);
        assertArrayEquals(pdf, Files.readAllBytes(new File(baixado.ArquivoUrl).toPath()));

        // "E" deletes the listed ids; afterwards a download of the same URL reports Erro and
        // deleting again returns false.
        assertTrue(app.OperacaoImagem(new long[]{enviado.NovoId}, "E"));
        assertTrue(app.DownloadFile(enviado.ArquivoUrl, "arquivo.pdf").Erro);
        assertFalse(app.OperacaoImagem(new long[]{enviado.NovoId}, "E"));
    }
}
