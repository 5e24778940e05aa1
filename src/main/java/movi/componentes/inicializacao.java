/*
 * An Application subclass that keeps process-wide state shared by screens. That state is a
 * registry of open popups, an active-popup counter, app and chat flags, and lists or tables handed
 * from one screen to another. Setters store the given references and getters return the same
 * objects, so screens share data without copying it. onCreate starts Fresco, registers two
 * notification channels and attaches a process lifecycle observer. The memory callbacks forward to
 * Glide's cache.
 */
package movi.componentes;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.objetos.ExtendedPopupWindow;

public class inicializacao extends Application {
    /**
     * Starts at DefaultTheme, and setStatusColor changes it. SelecaoData passes this value when it
     * opens its popup.
     */
    private StatusBarColorStack StatusColor = StatusBarColorStack.DefaultTheme;
    /**
     * Created on the first addPopup. Until then it stays null, and the remove and dismiss methods
     * do nothing.
     */
    private ArrayList<ExtendedPopupWindow> popups;
    /**
     * Kept at zero or above by setQtdPopupActive.
     */
    private int qtdPopupActive = 0;
    private Context activeContext;
    private String idChatAtivo = "";
    private String activeActivity;
    private boolean mostrandoFS;
    private boolean appAwake;
    private boolean appAtivo = false;
    private boolean logando = false;
    private ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itensAgendaEntrega;
    private ArrayList<Geral.TSolicitacao> cardapioAgendamento;
    private ArrayList<Geral.TColunaGrid> colunasGrid;
    private ERPDataTable dataTable;
    private long idAgendamentoSelecionado;

    public Context getActiveContext() {
        return activeContext;
    }

    public void setActiveContext(Context activeContext) {
        this.activeContext = activeContext;
    }

    public inicializacao() {
    }

    /**
     * An ArrayList accepts the same popup twice, so a repeated add leaves two entries.
     */
    public void addPopup(ExtendedPopupWindow ppw) {
        if (popups == null) {
            popups = new ArrayList<>();
        }
        popups.add(ppw);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry and does nothing when the popup
     * is absent.
     */
    public void RemovePopup(ExtendedPopupWindow ppw) {
        if (popups == null) {
            return;
        }
        popups.remove(ppw);
    }

    /**
     * Dismisses each registered popup in list order, then empties the list.
     */
    public void DismissAllPopups() {
        if (popups == null) {
            return;
        }
        if (popups.size() == 0) {
            return;
        }
        for (int i = 0; i < popups.size(); i++) {
            popups.get(i).Dismiss();
        }
        popups.clear();
    }

    public StatusBarColorStack getStatusColor() {
        return StatusColor;
    }

    public void setStatusColor(StatusBarColorStack color) {
        this.StatusColor = color;
    }

    public int getQtdPopupActive() {
        return qtdPopupActive;
    }

    /**
     * Adds qtd, which may be negative. zerar resets the count to 0 whatever qtd is, and a negative
     * result is clamped to 0. For example, a count of 1 with qtd -3 gives -2, which becomes 0. A
     * count of 2 with qtd 1 and zerar true gives 0.
     */
    public void setQtdPopupActive(int qtd, boolean zerar) {
        this.qtdPopupActive += qtd;
        if (zerar) {
            this.qtdPopupActive = 0;
        }
        if (qtdPopupActive < 0) {
            qtdPopupActive = 0;
        }
    }

    public boolean getMostrandoFS() {
        return mostrandoFS;
    }

    public void setMostrandoFS(boolean mostrandoFS) {
        this.mostrandoFS = mostrandoFS;
    }

    public boolean getAppAwake() {
        return appAwake;
    }

    public void setAppAwake(boolean appAwake) {
        this.appAwake = appAwake;
    }

    public String getActiveActivity() {
        return activeActivity;
    }

    public void setActiveActivity(String activeActivity) {
        this.activeActivity = activeActivity;
    }

    public String getIdChatAtivo() {
        return idChatAtivo;
    }

    public void setIdChatAtivo(String idChatAtivo) {
        this.idChatAtivo = idChatAtivo;
    }

    public boolean getAppAtivo() {
        return appAtivo;
    }

    public void setAppAtivo(boolean appAtivo) {
        this.appAtivo = appAtivo;
    }

    public boolean getLogando() {
        return logando;
    }

    public void setLogando(boolean logando) {
        this.logando = logando;
    }

    public ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> getItensAgendaEntrega() {
        return itensAgendaEntrega;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public void setItensAgendaEntrega(ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> value) {
        itensAgendaEntrega = value;
    }

    public ArrayList<Geral.TColunaGrid> getColunasGrid() {
        return colunasGrid;
    }

    public void setColunasGrid(ArrayList<Geral.TColunaGrid> value) {
        colunasGrid = value;
    }

    public ERPDataTable getDataTable() {
        return dataTable;
    }

    /**
     * Keeps the same table instance, which lets one screen fill it and another read it.
     */
    public void setDataTable(ERPDataTable value) {
        dataTable = value;
    }

    public long getIdAgendamentoSelecionado() {
        return idAgendamentoSelecionado;
    }

    public void setIdAgendamentoSelecionado(long value) {
        idAgendamentoSelecionado = value;
    }

    public ArrayList<Geral.TSolicitacao> getCardapioAgendamento() {
        return cardapioAgendamento;
    }

    public void setCardapioAgendamento(ArrayList<Geral.TSolicitacao> value) {
        cardapioAgendamento = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is initialized before the other setup steps, so it is ready before anything else
        // in the app uses it.
        Fresco.initialize(this);
        createNotificationChannel();
        // The observer receives the application context rather than an activity, so it can live as
        // long as the process lifecycle it watches.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(getApplicationContext()));
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "0" gets high importance and channel "1" low importance. Creating a channel
            // whose id already exists does not add a duplicate, so this can run on every launch.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel("0", "Notificações", importance);
            notificationChannel.setDescription("Notificações do Aplicativo");
            notificationManager.createNotificationChannel(notificationChannel);

            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannelAlerta = new NotificationChannel("1", "Alertas", importance);
            notificationChannelAlerta.setDescription("Alertas Gerais");
            notificationManager.createNotificationChannel(notificationChannelAlerta);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Glide's in-memory cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level on, so Glide can decide how much of its memory to release.
        Glide.get(this).trimMemory(level);
    }
}
