// Stand-in for the library com.wdullaer.swipeactionadapter (wdullaer's SwipeActionAdapter, 2.x API),
// which no registry serves here; written from its one caller, movi.componentes.oficina.Periodicos.
package com.wdullaer.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Wraps a list's adapter so that its rows can be swiped sideways. Each row is shown over the
 * background layout of the direction it is dragged to; a row moves only when the listener says
 * it has an action for that direction. On release past a quarter of the row's width (NORMAL) or
 * half of it (FAR) the listener's onSwipe runs, after the row has slid out (shouldDismiss true)
 * or back; the row then returns to its place.
 */
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {
    private static final float FRACAO_NORMAL = 0.25f, FRACAO_LONGE = 0.5f;

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);

        boolean shouldDismiss(int position, SwipeDirection direction);
    }

    private final BaseAdapter adapter;
    private final Map<SwipeDirection, Integer> fundos = new EnumMap<>(SwipeDirection.class);
    private SwipeActionListener listener;
    private ListView listView;

    // the drag in progress
    private Linha linha;
    private int posicao = -1;
    private float xInicial, yInicial;
    private boolean arrastando;

    public SwipeActionAdapter(BaseAdapter baseAdapter) {
        adapter = baseAdapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                SwipeActionAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                SwipeActionAdapter.super.notifyDataSetInvalidated();
            }
        });
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /** The list whose touches drive the swipes. */
    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(this);
        return this;
    }

    /** The layout shown under a row dragged in that direction (a NORMAL one also serves FAR). */
    public SwipeActionAdapter addBackground(SwipeDirection key, int layoutResId) {
        fundos.put(key, layoutResId);
        notifyDataSetChanged();
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Linha l = convertView instanceof Linha ? (Linha) convertView : new Linha(parent.getContext());
        l.montaFundos();
        l.defineConteudo(adapter.getView(position, l.conteudo, l));
        return l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (listView == null || listener == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                posicao = listView.pointToPosition((int) e.getX(), (int) e.getY());
                View filho = posicao == ListView.INVALID_POSITION ? null : listView.getChildAt(posicao - listView.getFirstVisiblePosition());
                linha = filho instanceof Linha ? (Linha) filho : null;
                xInicial = e.getX();
                yInicial = e.getY();
                arrastando = false;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (linha == null) return false;
                float dx = e.getX() - xInicial, dy = e.getY() - yInicial;
                if (!arrastando) {
                    int limite = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) <= limite || Math.abs(dx) <= Math.abs(dy)) return false;
                    if (!listener.hasActions(posicao, direcao(dx, false))) {
                        linha = null;
                        return false;
                    }
                    arrastando = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancela = MotionEvent.obtain(e);
                    cancela.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancela);
                    cancela.recycle();
                }
                linha.arrasta(dx);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (linha == null || !arrastando) {
                    linha = null;
                    return false;
                }
                final Linha l = linha;
                final int pos = posicao;
                float dx = e.getActionMasked() == MotionEvent.ACTION_UP ? e.getX() - xInicial : 0;
                linha = null;
                arrastando = false;
                final SwipeDirection dir = Math.abs(dx) < l.getWidth() * FRACAO_NORMAL ? SwipeDirection.DIRECTION_NEUTRAL
                        : direcao(dx, Math.abs(dx) >= l.getWidth() * FRACAO_LONGE);
                if (dir == SwipeDirection.DIRECTION_NEUTRAL || !listener.hasActions(pos, dir)) {
                    l.volta(null);
                    return true;
                }
                Runnable executa = new Runnable() {
                    @Override
                    public void run() {
                        // These arrays always hold one row here; the library may gather several
                        // dismissed rows into one call.
                        listener.onSwipe(new int[]{pos}, new SwipeDirection[]{dir});
                    }
                };
                // Here the row slides out and comes back at full height. The library also shrinks
                // the row's height to nothing before onSwipe runs.
                if (listener.shouldDismiss(pos, dir)) l.descarta(dx, executa);
                else l.volta(executa);
                return true;
            }
            default:
                return false;
        }
    }

    private static SwipeDirection direcao(float dx, boolean longe) {
        if (dx < 0) return longe ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
        return longe ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
    }

    /** A row: the backgrounds of each direction under the wrapped adapter's view. */
    private class Linha extends FrameLayout {
        final Map<SwipeDirection, View> vistas = new EnumMap<>(SwipeDirection.class);
        View conteudo;

        Linha(Context ctx) {
            super(ctx);
        }

        void montaFundos() {
            for (Map.Entry<SwipeDirection, Integer> f : fundos.entrySet()) {
                if (vistas.containsKey(f.getKey())) continue;
                View fundo = LayoutInflater.from(getContext()).inflate(f.getValue(), this, false);
                fundo.setVisibility(GONE);
                addView(fundo, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                vistas.put(f.getKey(), fundo);
            }
        }

        void defineConteudo(View v) {
            if (v != conteudo) {
                if (conteudo != null) removeView(conteudo);
                conteudo = v;
                addView(v);
            }
            v.setTranslationX(0);
            mostraFundo(null);
        }

        /** Shows the background of the direction the row is dragged to and moves the row. */
        void arrasta(float dx) {
            conteudo.setTranslationX(dx);
            mostraFundo(direcao(dx, Math.abs(dx) >= getWidth() * FRACAO_LONGE));
        }

        private void mostraFundo(SwipeDirection dir) {
            View escolhido = dir == null ? null : vistas.get(dir);
            if (escolhido == null && dir != null) escolhido = vistas.get(dir.isLeft() ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT);
            for (View f : vistas.values()) f.setVisibility(f == escolhido ? VISIBLE : GONE);
        }

        void volta(final Runnable depois) {
            conteudo.animate().translationX(0).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mostraFundo(null);
                    if (depois != null) depois.run();
                }
            });
        }

        void descarta(float dx, final Runnable depois) {
            conteudo.animate().translationX(dx < 0 ? -getWidth() : getWidth()).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    conteudo.setTranslationX(0);
                    mostraFundo(null);
                    depois.run();
                }
            });
        }
    }
}
