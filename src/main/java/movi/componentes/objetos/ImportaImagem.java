/*
 * Popup that turns a chosen image into an uploaded JPEG. Show registers three broadcast receivers
 * and the popup's dismissal removes them: the camera, gallery and permission results go to the
 * host activity and reach this class only as broadcasts whose action starts with the app
 * signature. Every source (camera file, gallery URI, recent-photo tap or EnviaImagem) ends in
 * Envia. Envia shows the progress overlay, prepares and uploads the bytes on a worker thread, then
 * goes back to the main thread to show the error, or to dismiss and call OnUploaded. The
 * recent-photo grid is filled only once the read-images permission is granted.
 */
package movi.componentes.objetos;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import componentes.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;

/**
 * Image picker popup: "Câmera", "Galeria" and the device's recent photos grouped by day. The
 * chosen picture is scaled down (longest side 1600 px), compressed as JPEG and uploaded; then the
 * popup closes and OnUploaded.Data(idArquivo, idPacote, arquivoUrl, uriLocal) runs.
 *
 * Reading of the flags, from the callers: gerarPacote (4th) is true for every document image and
 * pairs with idPacote: with idPacote 0 the upload opens a new package (PacoteArquivo and
 * IncluiProvidencia rely on that and keep the returned id), otherwise the image joins idPacote.
 * fotoPerfil cuts the picture to a centred square. recortarNaCamera and the last two flags change
 * nothing here (no crop screen; the last-but-one is always false, the last follows no pattern).
 */
public class ImportaImagem {

    /**
     * Set by the caller before the upload finishes; when null, a successful upload only closes the
     * popup.
     */
    public Constantes.OnFileUploaded OnUploaded;

    /**
     * Cap, in pixels, for the longer side of the uploaded picture; it also sets the decode sample
     * size in PreparaJpeg.
     */
    private static final int LADO_MAXIMO = 1600;
    /**
     * Counts photos only; the date headers added to the recent list do not count toward it.
     */
    private static final int MAX_RECENTES = 150;

    private Aplicacao app;
    private boolean fotoPerfil, gerarPacote;
    private String tipo;
    private long idPacote, idRegistro;
    private Geral.TEnviaArquivoTabela tabela;
    private Geral.TEnviaArquivoColuna coluna;

    private View content, progress;
    private RecyclerView listaImagens;
    private ExtendedPopupWindow popupWindow;
    /**
     * The file the camera was asked to write into; non-null only between AbreCamera and the next
     * APP_ON_RESUME broadcast.
     */
    private File arquivoCamera;
    /**
     * Guards RegistraReceivers and RemoveReceivers so each receiver is registered at most once and
     * never unregistered twice, which Context.unregisterReceiver rejects with an exception.
     */
    private boolean receiversAtivos;

    public ImportaImagem(Aplicacao app, boolean fotoPerfil, String tipo, boolean gerarPacote, long idPacote,
                         Geral.TEnviaArquivoTabela tabela, Geral.TEnviaArquivoColuna coluna, long idRegistro,
                         boolean recortarNaCamera, boolean p10, boolean p11) {
        this.app = app;
        this.fotoPerfil = fotoPerfil;
        this.tipo = tipo;
        this.gerarPacote = gerarPacote;
        this.idPacote = idPacote;
        this.tabela = tabela;
        this.coluna = coluna;
        this.idRegistro = idRegistro;

        // Inflated with no parent, so the whole view can be handed to the popup in Show.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_importa_imagem, null, false);
        content.setFocusableInTouchMode(true);
        // Focus lets the key listener below receive the back key while the popup is open.
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up so it never reaches the activity, but it
                // closes only on ACTION_UP, so one press closes once.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) Fechar();
                return true;
            }
        });
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        listaImagens = content.findViewById(R.id.listaImagens);
        if (fotoPerfil) ((TextView) content.findViewById(R.id.lblTitulo)).setText("Foto do Perfil");

        // A tap on the background closes the popup, under the same upload guard as Fechar.
        content.findViewById(R.id.slFundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fechar();
            }
        });
        content.findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps refused by app.ValidClick are dropped; each button uses its own key.
                if (!ImportaImagem.this.app.ValidClick("importaCamera")) return;
                AbreCamera();
            }
        });
        content.findViewById(R.id.btnGaleria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ImportaImagem.this.app.ValidClick("importaGaleria")) return;
                AbreGaleria();
            }
        });
    }

    public void Show() {
        app.ut.HideSoftKeyBoard();
        // The receivers must be live before the permission request below, because its answer
        // arrives as a broadcast.
        RegistraReceivers();
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle,
                ((inicializacao) app.ctx.getApplicationContext()).getStatusColor(), false, PopupFadeSpeed.Fade200, "ImportaImagem", null, false);
        // Runs on every dismissal, whether it comes from Fechar, from a successful upload or from
        // the popup itself.
        popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object tag, String texto) {
                RemoveReceivers();
            }
        };

        // API 33 and above use READ_MEDIA_IMAGES for image access; older versions use
        // READ_EXTERNAL_STORAGE.
        String permissao = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Without permission the grid is not loaded here; onPermissao loads it when the grant
        // arrives with the TELA_IMPORTA_IMAGEM request code. The camera and gallery buttons do not
        // depend on this check.
        if (ContextCompat.checkSelfPermission(app.ctx, permissao) == PackageManager.PERMISSION_GRANTED)
            CarregaRecentes();
        else
            ActivityCompat.requestPermissions((Activity) app.ctx, new String[]{permissao}, Constantes.TELA_IMPORTA_IMAGEM);
    }

    /** Uploads the given image file as if it had been chosen in the popup. */
    public void EnviaImagem(File arquivo) {
        // Wraps the file in a file URI, which Abre reads with a FileInputStream instead of the
        // content resolver.
        Envia(Uri.fromFile(arquivo));
    }

    private void Fechar() {
        // While uploading the popup stays, so the result still has somewhere to land.
        if (progress.getVisibility() == View.VISIBLE) return;
        if (popupWindow != null) popupWindow.Dismiss();
    }

    //region Câmera e galeria
    private void AbreCamera() {
        // Photos go to a cache subfolder, created if missing; the UID keeps file names apart
        // between captures.
        File pasta = new File(app.ctx.getCacheDir(), "imagens");
        pasta.mkdirs();
        File arquivo = new File(pasta, "IMG_" + app.ut.GerenateUID() + ".jpg");
        // The camera app gets a content URI from the FileProvider whose authority is the
        // PACKAGE_NAME string resource, plus grant flags to write into it.
        Uri uri = FileProvider.getUriForFile(app.ctx, app.ctx.getString(R.string.PACKAGE_NAME), arquivo);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // ExtendedActivity relays no result for this request: the photo is picked up when
            // the screen resumes (APP_ON_RESUME), if the camera wrote it.
            arquivoCamera = arquivo;
            ((Activity) app.ctx).startActivityForResult(i, Constantes.REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException ex) {
            // With no camera app nothing is pending, so onRetorno ignores the next resume.
            arquivoCamera = null;
            app.ut.MensagemAviso("Nenhum aplicativo de câmera disponível.");
        }
    }

    private void AbreGaleria() {
        // GET_CONTENT with CATEGORY_OPENABLE asks for an image that can be opened as a stream,
        // which is what Abre needs.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // ExtendedActivity.onActivityResult answers with the broadcast "onMediaGalleryOk".
            ((Activity) app.ctx).startActivityForResult(i, Constantes.REQUEST_MEDIA_GALLERY);
        } catch (ActivityNotFoundException ex) {
            app.ut.MensagemAviso("Nenhum aplicativo de galeria disponível.");
        }
    }

    private final BroadcastReceiver onGaleria = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The gallery's URI arrives in the extra DATA; a broadcast without it is ignored.
            Uri uri = intent.getParcelableExtra("DATA");
            if (uri != null) Envia(uri);
        }
    };

    private final BroadcastReceiver onRetorno = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast comes on every resume of the screen; only one that finds a capture
            // pending does anything.
            if (arquivoCamera == null) return;
            File arquivo = arquivoCamera;
            // The field is cleared before the checks, so a later resume cannot upload the same
            // file again.
            arquivoCamera = null;
            // A missing or empty file means the camera wrote nothing; the leftover file is
            // deleted.
            if (arquivo.exists() && arquivo.length() > 0) EnviaImagem(arquivo);
            else arquivo.delete();
        }
    };

    private final BroadcastReceiver onPermissao = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] resultados = intent.getIntArrayExtra("GRANT_RESULTS");
            // Other permission results share this broadcast, so the request code is checked; only
            // the first result matters because a single permission was requested.
            if (intent.getIntExtra("REQUEST_CODE", 0) == Constantes.TELA_IMPORTA_IMAGEM
                    && resultados != null && resultados.length > 0 && resultados[0] == PackageManager.PERMISSION_GRANTED)
                CarregaRecentes();
        }
    };

    private void RegistraReceivers() {
        if (receiversAtivos) return;
        receiversAtivos = true;
        // Action names start with the app signature and the receivers are not exported, so
        // broadcasts from other apps do not reach them.
        String assinatura = Aplicacao.getAppSignature(app.ctx);
        ContextCompat.registerReceiver(app.ctx, onGaleria, new IntentFilter(assinatura + "onMediaGalleryOk"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(app.ctx, onRetorno, new IntentFilter(assinatura + "APP_ON_RESUME"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(app.ctx, onPermissao, new IntentFilter(assinatura + "onRequestPermissionsResult"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void RemoveReceivers() {
        if (!receiversAtivos) return;
        receiversAtivos = false;
        app.ctx.unregisterReceiver(onGaleria);
        app.ctx.unregisterReceiver(onRetorno);
        app.ctx.unregisterReceiver(onPermissao);
    }
    //endregion

    //region Fotos recentes
    /** The newest photos of the device, each day under its date, read off the main thread. */
    private void CarregaRecentes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mixes Date entries (day headers) and File entries (photos) in display order;
                // this is the list handed to adpImportaImagem.
                final ArrayList<Object> itens = new ArrayList<>();
                String[] colunas = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                try (Cursor c = app.ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colunas,
                        null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                    Calendar dia = Calendar.getInstance();
                    Date ultimoDia = null;
                    int qtd = 0;
                    // Stops at MAX_RECENTES photos; a null cursor gives an empty list.
                    while (c != null && c.moveToNext() && qtd < MAX_RECENTES) {
                        String caminho = c.getString(0);
                        // Rows with no path, or whose file is gone, are skipped and not counted.
                        if (caminho == null) continue;
                        File arquivo = new File(caminho);
                        if (!arquivo.exists()) continue;
                        // DATE_ADDED is in seconds, hence the multiplication by 1000; the calendar
                        // is then cut to local midnight so all photos of one day share the same
                        // key.
                        dia.setTimeInMillis(c.getLong(1) * 1000L);
                        dia.set(Calendar.HOUR_OF_DAY, 0);
                        dia.set(Calendar.MINUTE, 0);
                        dia.set(Calendar.SECOND, 0);
                        dia.set(Calendar.MILLISECOND, 0);
                        // Rows come newest first, so each day forms one run and gets one header.
                        // Example: three photos today and two yesterday give [today, F, F, F,
                        // yesterday, F, F], which is seven items with qtd at 5.
                        if (ultimoDia == null || !ultimoDia.equals(dia.getTime())) {
                            // getTime returns a new Date on each call, so the stored header is not
                            // changed by the next setTimeInMillis.
                            ultimoDia = dia.getTime();
                            itens.add(ultimoDia);
                        }
                        itens.add(arquivo);
                        qtd++;
                    }
                } catch (Exception ex) {
                    // Any query failure leaves the grid unloaded and shows no message.
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is shown if the activity is finishing or no photo was found; the
                        // list then keeps its visibility from the layout.
                        if (app.ut.IsFinishing() || itens.isEmpty()) return;
                        MostraRecentes(itens);
                    }
                });
            }
        }).start();
    }

    private void MostraRecentes(ArrayList<Object> itens) {
        final adpImportaImagem adapter = new adpImportaImagem(Glide.with((Activity) app.ctx), app, itens);
        adapter.OnImageSelected = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object arquivo, String texto) {
                if (!app.ValidClick("importaRecente")) return;
                // The item tag is the File that CarregaRecentes added.
                EnviaImagem((File) arquivo);
            }
        };
        // Three photos per row.
        GridLayoutManager grade = new GridLayoutManager(app.ctx, 3);
        grade.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A date header takes the whole row.
                return adapter.getItemViewType(position) == 0 ? 3 : 1;
            }
        });
        listaImagens.setLayoutManager(grade);
        listaImagens.setAdapter(adapter);
        listaImagens.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Envio
    private void Envia(final Uri origem) {
        // Shown before the thread starts, which also makes Fechar ignore back presses and
        // background taps until the result is handled.
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geral.TEnviaArquivoResultado resultado;
                try {
                    // Reading, scaling, encoding and the upload itself all run on this worker
                    // thread.
                    String base64 = Base64.encodeToString(PreparaJpeg(origem), Base64.DEFAULT);
                    // The file name carries the upload time, to the second.
                    String nome = "IMG_" + app.ut.dateToString(new Date(), "yyyyMMdd_HHmmss") + ".jpg";
                    // Every other upload parameter is one that was passed to the constructor.
                    resultado = app.EnviaArquivo(base64, idPacote, app.Configuracoes.IdEmpresaGrupo, "image/jpeg", nome, tipo,
                            gerarPacote, tabela, coluna, idRegistro, false);
                } catch (Exception | OutOfMemoryError ex) {
                    resultado = new Geral.TEnviaArquivoResultado();
                    resultado.Erro = true;
                    resultado.MensagemErro = "Não foi possível ler a imagem.";
                }
                final Geral.TEnviaArquivoResultado r = resultado;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the result is dropped and the overlay is
                        // left as it is.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On error the popup stays open with the message, so another image can be
                        // tried.
                        if (r.Erro) {
                            app.ut.MensagemAviso(r.MensagemErro);
                            return;
                        }
                        // The popup is dismissed before OnUploaded runs, and dismissing also
                        // removes the receivers.
                        if (popupWindow != null) popupWindow.Dismiss();
                        // Besides the server's ids and URL, the callback also gets the local
                        // source URI.
                        if (OnUploaded != null) OnUploaded.Data(r.NovoId, r.IdArquivoPacote, r.ArquivoUrl, origem);
                    }
                });
            }
        }).start();
    }

    /**
     * The picture upright (EXIF rotation applied), squared for a profile photo, with its longest
     * side at most LADO_MAXIMO, as JPEG at Constantes.JPG_COMPRESSION_QUALITY.
     */
    private byte[] PreparaJpeg(Uri origem) throws IOException {
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        opcoes.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; each pass reopens the source because a decode
        // consumes the stream.
        try (InputStream in = Abre(origem)) { BitmapFactory.decodeStream(in, null, opcoes); }
        // A source the decoder cannot read gives no size, and this IOException becomes the error
        // that Envia shows.
        if (opcoes.outWidth <= 0 || opcoes.outHeight <= 0) throw new IOException("imagem inválida");
        // Decodes at the largest power-of-two reduction that still keeps LADO_MAXIMO.
        opcoes.inJustDecodeBounds = false;
        opcoes.inSampleSize = 1;
        while (Math.max(opcoes.outWidth, opcoes.outHeight) / (opcoes.inSampleSize * 2) >= LADO_MAXIMO) opcoes.inSampleSize *= 2;
        Bitmap bmp;
        try (InputStream in = Abre(origem)) { bmp = BitmapFactory.decodeStream(in, null, opcoes); }
        if (bmp == null) throw new IOException("imagem inválida");
        int graus;
        // EXIF is read from a third opening of the source; a source without readable EXIF keeps
        // its pixels unrotated.
        try (InputStream in = Abre(origem)) { graus = new ExifInterface(in).getRotationDegrees(); }
        catch (Exception ex) { graus = 0; }

        int x = 0, y = 0, largura = bmp.getWidth(), altura = bmp.getHeight();
        // Profile pictures keep the centred square: 2000 x 1500 gives side 1500 at x = 250, y = 0.
        if (fotoPerfil) {
            int lado = Math.min(largura, altura);
            x = (largura - lado) / 2;
            y = (altura - lado) / 2;
            largura = altura = lado;
        }
        Matrix m = new Matrix();
        // Never enlarges: 2000 x 1500 scales by 0.8 to 1600 x 1200, while a 1500 square keeps
        // scale 1.
        float escala = Math.min(1f, (float) LADO_MAXIMO / Math.max(largura, altura));
        m.postScale(escala, escala);
        // Rotation comes after scaling, so the limit applies to the side lengths whatever the
        // orientation.
        m.postRotate(graus);
        Bitmap final_ = Bitmap.createBitmap(bmp, x, y, largura, altura, m, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final_.compress(Bitmap.CompressFormat.JPEG, Constantes.JPG_COMPRESSION_QUALITY, bytes);
        // createBitmap can return the source itself when nothing changes, so the result is
        // recycled separately only when it is a different bitmap.
        if (final_ != bmp) final_.recycle();
        bmp.recycle();
        return bytes.toByteArray();
    }

    private InputStream Abre(Uri uri) throws IOException {
        // File URIs from EnviaImagem are read straight from disk; gallery content URIs go through
        // the content resolver.
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = app.ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("sem conteúdo");
        return in;
    }
    //endregion
}
