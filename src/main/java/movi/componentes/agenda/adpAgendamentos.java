/*
 * Binds each appointment row to a list item view that shows the vehicle plate and model, the
 * store, the scheduled date with its weekday, an optional forecast date, and either the
 * consultant's photo or an app icon. Tapping the item opens the service-detail screen. The call
 * and map buttons go through AbreRevendas, which finds the matching company in the local
 * GER_EMPRESA table and then dials its phone or navigates to its address. The chat button goes
 * through AbreChat, which asks for confirmation, then reopens an ongoing chat or creates a new one
 * on a worker thread and opens it from the main looper. The fields mensagemChat and resultadoChat
 * carry data between that confirmation callback and the worker thread.
 */
package movi.componentes.agenda;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import componentes.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.DataTableFilterParameter;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.bdutils.ERPDataTable.ERPDataRow;
import movi.componentes.oficina.actDadosAtendimento;
import movi.componentes.telas.TelaPergunta;

public class adpAgendamentos extends ArrayAdapter<ERPDataRow> {
    private Aplicacao app;
    /**
     * Made visible just before a new chat is created on the worker thread, and hidden again in the
     * runnable posted back to the main looper.
     */
    private View progress;
    private RelativeLayout gridParent;
    private Geral.TResposta repPosition;
    /**
     * Written by the worker thread in AbreChat and read only in the runnable that thread posts
     * afterwards, so the value is always set before it is read.
     */
    private Geral.TChatNovoResultado resultadoChat;
    private boolean operacaook;
    /**
     * Built in AbreChat before the confirmation dialog is shown and read later by its callback and
     * the worker thread. A second AbreChat call made before the first is confirmed overwrites it.
     */
    private String mensagemChat;
    public OnAtualizaListener listener;

    public interface OnAtualizaListener {
        void onAtualiza();
    }


    /**
     * Passes 0 as the layout resource because getView inflates its own layout. ArrayAdapter works
     * on the given list itself, so changes to that list show after notifyDataSetChanged.
     */
    public adpAgendamentos(ArrayList<ERPDataRow> noticias, Aplicacao pApp, Geral.TResposta pRepPosition, View pProgressBar, RelativeLayout pGrigParent) {
        super(pApp.ctx,0,noticias);
        app=pApp;
        progress=pProgressBar;
        repPosition=pRepPosition;
        gridParent=pGrigParent;
    }
    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ERPDataRow row = getItem(position);

        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Inflation and findViewById run only for a fresh view. Recycled views get their cached
        // holder back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lay_agendamentos_item, parent, false);
            viewHolder.txtDataHora = (TextView) convertView.findViewById(R.id.layAgendamentosedtDataHora);
            viewHolder.txtConsultor = (TextView) convertView.findViewById(R.id.layAgendamentosedtConsultor);
            viewHolder.txtVeiculo = (TextView) convertView.findViewById(R.id.layAgendamentosedtVeiculo);
            viewHolder.txtLoja = (TextView) convertView.findViewById(R.id.layAgendamentosedtLoja);
            viewHolder.txtPrevisao = (TextView) convertView.findViewById(R.id.layAgendamentosedtPrevisao);

            viewHolder.lnMapa = (LinearLayout) convertView.findViewById(R.id.layAgendamentosItemlnMapa);
            viewHolder.lnChat = (LinearLayout) convertView.findViewById(R.id.layAgendamentosItemlnChat);
            viewHolder.lnLigar = (LinearLayout) convertView.findViewById(R.id.layAgendamentosItemlnLigar);
            viewHolder.imagem= (CircleImageView) convertView.findViewById(R.id.layAgendamentosItemimagem);
            viewHolder.parent = convertView.findViewById(R.id.parent);

            viewHolder.imgIcon= (ImageView) convertView.findViewById(R.id.layAgendamentosItemIcone);
            viewHolder.slPrevisao= (LinearLayout) convertView.findViewById(R.id.layAgendamentosSlPrevisao);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Populate the data into the template view using the data object
        String placa="";
        String veiculo="";
        // A 7-character plate is split 3+4 with a hyphen, so "ABC1234" becomes "ABC-1234". Plates
        // of any other length are shown unchanged.
        if (!Utils.StringEmpty( row.AsString("PLACA")))
        {
            if(row.AsString("PLACA").length()==7){
                placa = row.AsString("PLACA");
                placa = placa.substring(0, 3) + "-" + placa.substring(3, 7);
            }
            else
                placa=row.AsString("PLACA");
        }
        veiculo=placa;
        // The model is appended after " - ". With an empty plate, the text therefore begins with
        // that separator.
        if (!Utils.StringEmpty(row.AsString("DES_MODELO"))) {
            veiculo = veiculo + " - " + row.AsString("DES_MODELO");
        }

        String loja=row.AsString("NOME_FANTASIA")+" - "+row.AsString("BAIRRO")+" - "+row.AsString("CIDADE");
        // The date is formatted as dd/MM/yyyy HH:mm, followed by the weekday text in parentheses.
        String agendamento= app.ut.dateToString(row.AsDateTime("DTA_AGENDAMENTO"),"dd/MM/yyyy HH:mm")+" - ("+app.ut.DataParaDiaSemanaString(row.AsDateTime("DTA_AGENDAMENTO"))+")";


        // Visibility is set in both branches because a recycled view may still show the forecast
        // row from an earlier position.
        if (!row.IsNull("DTA_PREVISTA"))
        {
            viewHolder.slPrevisao.setVisibility(View.VISIBLE);
            String previsao= app.ut.dateToString(row.AsDateTime("DTA_PREVISTA"),"dd/MM/yyyy HH:mm");
            viewHolder.txtPrevisao.setText(previsao);
        }
        else
        {
            viewHolder.slPrevisao.setVisibility(View.GONE);

        }

        // The photo is decoded from Base64 on every bind. The photo view and the fallback icon are
        // always toggled as a pair so that recycled views stay consistent.
        if (!Utils.StringEmpty(row.AsString("FOTO_VENDEDOR"))) {

            byte[] data = Base64.decode(row.AsString("FOTO_VENDEDOR"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            BitmapDrawable bm = new BitmapDrawable(getContext().getResources(), bitmap);

            viewHolder.imagem.setImageDrawable(bm);
            viewHolder.imagem.setBorderWidth(app.ut.UnitDPtoInt(1));
            viewHolder.imagem.setBorderColor(getContext().getResources().getColor(R.color.colorWhite));

            viewHolder.imagem.setVisibility(View.VISIBLE);
            viewHolder.imgIcon.setVisibility(View.GONE);
        }
        else
        {
            // The fallback icon is looked up by name in the package given by the PACKAGE_NAME
            // string. Any failure is swallowed, and the icon keeps whatever drawable it already
            // had.
            try {
                Resources res = app.ctx.getPackageManager().getResourcesForApplication(app.ctx.getString(R.string.PACKAGE_NAME));

                int resourceId = res.getIdentifier("icon_dark", "drawable", app.ctx.getString(R.string.PACKAGE_NAME));

                Drawable customDrawable = ContextCompat.getDrawable(app.ctx, resourceId);

                viewHolder.imgIcon.setImageDrawable(customDrawable);
            }catch (Exception e){

            }
            viewHolder.imagem.setVisibility(View.GONE);
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
        }


        viewHolder.txtVeiculo.setText(veiculo);
        viewHolder.txtConsultor.setText(row.AsString("NOME_VENDEDOR"));
        viewHolder.txtLoja.setText(loja);
        viewHolder.txtDataHora.setText(agendamento);

        // Listeners are attached again on every bind so that they use this row and position rather
        // than those of a recycled view.
        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when app.ValidClick rejects it for this key.
                if (!app.ValidClick("parent")) return;
                Intent _intent=new Intent(app.ctx,actDadosAtendimento.class);
                // Sends the module ordinal and the row's EMPRESA, REVENDA and CONTATO values. The
                // cast requires app.ctx to be an Activity, which then receives the result for
                // request code 1004.
                _intent.putExtra("TIPO_MODULO",app.Modulo.ordinal());
                _intent.putExtra("EMPRESA",row.AsInteger("EMPRESA"));
                _intent.putExtra("REVENDA",row.AsInteger("REVENDA"));
                _intent.putExtra("CONTATO", row.AsLong("CONTATO"));
                ((Activity)app.ctx).startActivityForResult(_intent, 1004);
            }
        });
        viewHolder.lnLigar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lnligar")) return;
                // Reads the item again by position when the click happens, rather than using the
                // row captured at bind time.
                ERPDataRow _item=getItem(position);
                AbreRevendas(_item,true);
            }
        });

        viewHolder.lnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lnchat")) return;
                // Chat does nothing in the Geral module.
                if (app.Modulo== Geral.TModuloApp.Geral) return;
                ERPDataRow _item=getItem(position);
                AbreChat(_item);
            }
        });
        viewHolder.lnMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lnmapa")) return;
                ERPDataRow _item=getItem(position);
                AbreRevendas(_item,false);

            }
        });
        // Return the completed view to render on screen
        return result;
    }

    private void AbreChat(final ERPDataRow repPosicao){
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();

        DBLocalOperacoes operacoesLocal = new DBLocalOperacoes(db);

        // Loads every GER_EMPRESA row and filters them in memory with STRING_LIKE on EMPRESA_DMS
        // and REVENDA_DMS. Without a match the method returns before any dialog appears.
        ERPDataTable empresa=operacoesLocal.BuscaDados(app.ctx,"select * from GER_EMPRESA");
        empresa.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_LIKE,"EMPRESA_DMS",repPosicao.AsString("EMPRESA")));
        empresa.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_LIKE,"REVENDA_DMS",repPosicao.AsString("REVENDA")));
        empresa.ApplyFilter();

        if(empresa.FilteredRows.size()==0)
            return;

        // The ID_ARQUIVO value of the first matching company becomes the company id passed to
        // ChatNovo.
        final int idEmpresa=empresa.FilteredRows.get(0).AsInteger("ID_ARQUIVO");
        mensagemChat="Agendamento na empresa "+repPosicao.AsString("EMPRESA")+"."+repPosicao.AsString("REVENDA")+" - "+app.ut.dateToString(repPosicao.AsDateTime("DTA_AGENDAMENTO"),"dd/MM/yyyy HH:mm")+" - Consultor: "+repPosicao.AsString("NOME_VENDEDOR");
        if (!Utils.StringEmpty(repPosicao.AsString("PLACA"))){
            String placa="";
            if(repPosicao.AsString("PLACA").length()==7){
                placa = repPosicao.AsString("PLACA");
                placa = placa.substring(0, 3) + "-" + placa.substring(3, 7);
            }
            else
                placa=repPosicao.AsString("PLACA");

            mensagemChat=mensagemChat+ " - Placa: "+placa;

        }

       TelaPergunta pergunta=new TelaPergunta(app,"Confirma abertura de chat para este agendamento?");
       pergunta.btnOklistener=new Constantes.OnBtnOk() {
           @Override
           public void onSelected(Object objeto, String resposta) {
               // A result greater than 0 is an existing chat. That chat is reopened with the
               // prepared text passed in the MENSAGEM extra, and no new chat is created.
               long idChat= app.BuscaChatAndamento(1,0);

               if (idChat>0){
                   Intent _intent = new Intent(Intent.ACTION_MAIN);
                   // The chat screen is started by an explicit component name inside the package
                   // named by PACKAGE_NAME.
                   _intent.setComponent(new ComponentName(app.ctx.getString(R.string.PACKAGE_NAME), "movi.concessionaria.chat.actChatConversa"));
                   _intent.putExtra("ID_CHAT", idChat);
                   _intent.putExtra("MENSAGEM", mensagemChat);
                   ((Activity)app.ctx).startActivityForResult(_intent, 1004);

               }
               else {
                   // The progress view is shown on the main thread before the worker starts.
                   progress.setVisibility(View.VISIBLE);
                   final Handler handlerAtendimento = new Handler(Looper.getMainLooper());
                   Thread thread = new Thread(new Runnable() {
                       @Override
                       public void run() {
                           // In this path the message text goes to ChatNovo itself, not into an
                           // intent extra.
                           resultadoChat = app.ChatNovo(0,idEmpresa, "Dúvidas Agendamento", -1,1, 0,app.Configuracoes.IdClienteUsuario,null,false,0,mensagemChat,0,0,0,0);
                           handlerAtendimento.post(new Runnable() {
                               @Override
                               public void run() {
                                   // If the screen is finishing, the method returns before hiding
                                   // the progress view or starting any activity.
                                   if (app.ut.IsFinishing())return;
                                   progress.setVisibility(View.GONE);
                                   if (resultadoChat.Erro){
                                       app.ut.MensagemAviso(resultadoChat.MensagemErro);
                                   }
                                   else{
                                       Intent _intent = new Intent(Intent.ACTION_MAIN);
                                       _intent.setComponent(new ComponentName(app.ctx.getString(R.string.PACKAGE_NAME), "movi.concessionaria.chat.actChatConversa"));
                                       _intent.putExtra("ID_CHAT", resultadoChat.IdChat);
                                       ((Activity)app.ctx).startActivityForResult(_intent, 1004);
                                   }
                               }
                           });
                       }
                   });
                   thread.start();
               }
           }
       };
        pergunta.Show();
    }

    /**
     * Uses the same company lookup as AbreChat. pLigar set to true dials the company phone, and
     * false opens navigation to its address.
     */
    private void AbreRevendas(ERPDataRow repPosicao,boolean pLigar){
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();

        DBLocalOperacoes operacoesLocal = new DBLocalOperacoes(db);

        ERPDataTable empresa=operacoesLocal.BuscaDados(app.ctx,"select * from GER_EMPRESA");
        empresa.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_LIKE,"EMPRESA_DMS",repPosicao.AsString("EMPRESA")));
        empresa.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_LIKE,"REVENDA_DMS",repPosicao.AsString("REVENDA")));
        empresa.ApplyFilter();

        if(empresa.FilteredRows.size()==0)
            return;

        ERPDataRow empresa2=empresa.FilteredRows.get(0);

        if (pLigar) {
            // When app.ut.TelefoneHabilitado returns false, nothing happens.
            if (app.ut.TelefoneHabilitado()) {
                // Prefixes "0" to TEL_RESIDENCIAL after Utils.RemoveMascara is applied.
                // ACTION_DIAL only opens the dialer and does not place the call.
                Uri call = Uri.parse("tel:0" + Utils.RemoveMascara(empresa2.AsString("TEL_RESIDENCIAL")));
                Intent surf = new Intent(Intent.ACTION_DIAL, call);
                app.ctx.startActivity(surf);
            }
        }
        else
        {
            // The navigation target is ENDERECO and NOME_CIDADE joined by a single space.
            String endereco=empresa2.AsString("ENDERECO")+" "+empresa2.AsString("NOME_CIDADE");
            app.ut.NavegarGPS(endereco);
        }
    }

    // View lookup cache
    public static class ViewHolder {
        /**
         * Each of these references is looked up once per inflated item view and then reused
         * whenever that view is recycled.
         */
        TextView txtDataHora;
        TextView txtConsultor;
        TextView txtVeiculo;
        TextView txtLoja;
        TextView txtPrevisao;
        LinearLayout lnMapa;
        LinearLayout lnChat;
        LinearLayout lnLigar;
        View parent;
        CircleImageView imagem;

        ImageView imgIcon;
        LinearLayout slPrevisao;
    }

}
