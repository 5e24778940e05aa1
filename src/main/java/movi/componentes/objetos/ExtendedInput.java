/*
 * Builds a labelled single-line text input as a RelativeLayout, with a rounded background layer
 * behind a horizontal row that holds an icon, a vertical column with the caption above the
 * EditText, and a clear button. The constructor reads the styled attributes into fields. OnCreated
 * then builds the views, applies those fields, wires the focus, click and text listeners, and
 * clears criando so that AtualizaLayout can redraw. While it has focus, the background brightens,
 * the border widens and the clear button shows if there is text. Every text change is reported
 * through OnTextChanged, and when TipoFloat is set the digits are reformatted as a two-decimal
 * currency value, with atualizando suppressing the change that its own setText causes.
 */
package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import componentes.R;

import movi.componentes.Constantes;
import movi.componentes.Utils;

/**
 * Several layout setters below only store a value, and it reaches the background only when
 * setLayoutColorsList pushes all four layout fields to backLayout.
 */
public class ExtendedInput extends RelativeLayout {

    /**
     * Keyboard and ReturnType hold ordinals of these enums as read from XML, so the attribute
     * values must stay within each enum's range or the values() lookups below throw.
     */
    public enum TKeyboard { Padrao, Maiusculo, Password, Email, Numerico, Disabled, Decimal }
    public enum TReturnType { Padra, Next, Search, Done }

    private LinearLayout layout;
    private LinearLayout contentLayout;
    /**
     * Set only by the focus listener, and read by afterTextChanged so the clear button appears
     * only while the entry has focus.
     */
    private boolean isFocused = false;

    public EditText entry;
    private ExtendedImageView imgClear;
    private LinearLayout layClear;
    public TextView label;
    public ImageView image;
    public ExtendedLayout backLayout;
    /**
     * True until the end of OnCreated, and AtualizaLayout does nothing while it is set.
     */
    private boolean criando = true;
    private boolean TipoFloat;
    /**
     * Called from afterTextChanged with 0 and the full current text on every change, including
     * programmatic setText calls.
     */
    public Constantes.DataRefreshedListener OnTextChanged;
    /**
     * Reentrancy guard for the TipoFloat reformatting: set before the formatted text is written
     * back, so the nested afterTextChanged fired by that write resets it and returns.
     */
    private boolean atualizando = false;

    private float LayoutCornerRadius;
    private float LayoutBorderWidth;
    private int LayoutBorderColor;
    private String LayoutColorsList;

    private boolean CaptionBold;
    private boolean TextBold;
    private int CaptionSize;
    private int TextSize;
    private int IconSize;
    private int IconTintColor;

    private int CaptionColor;
    private int TextColor;

    private String Text;
    private String Caption;
    private int IconSource;
    private int HintColor;
    private String Hint;
    private int ReturnType;
    private int Keyboard;
    private int MaxLength;
    public boolean TextNoSuggestions;

    public ExtendedInput(Context contexto, AttributeSet atributos){
        super(contexto, atributos);

        // Every read below must happen before recycle(), which releases the TypedArray.
        TypedArray styles = contexto.obtainStyledAttributes(atributos, R.styleable.ExtendedInput, 0,0);

        LayoutCornerRadius = styles.getFloat(R.styleable.ExtendedInput_eiCornerRadius,0);
        LayoutBorderWidth = styles.getFloat(R.styleable.ExtendedInput_eiBorderWidth,0);
        // A transparent default, so a border is drawn only if a color is given, though OnCreated
        // replaces this value.
        LayoutBorderColor = styles.getColor(R.styleable.ExtendedInput_eiBorderColor, Color.parseColor("#00000000"));
        LayoutColorsList = styles.getString(R.styleable.ExtendedInput_eiColorsList);

        CaptionBold = styles.getBoolean(R.styleable.ExtendedInput_eiCaptionBold, true);
        TipoFloat = styles.getBoolean(R.styleable.ExtendedInput_eiTipoFloat, false);
        TextBold = styles.getBoolean(R.styleable.ExtendedInput_eiTextBold, false);

        CaptionSize = styles.getInt(R.styleable.ExtendedInput_eiCaptionSize, 14);
        TextSize = styles.getInt(R.styleable.ExtendedInput_eiTextSize, 14);
        // Interpreted in dp by OnCreated, and the default of 0 gives a zero-size icon unless the
        // attribute is set.
        IconSize = styles.getInt(R.styleable.ExtendedInput_eiIconSize, 0);

        IconTintColor = styles.getColor(R.styleable.ExtendedInput_eiIconTintColor,Color.parseColor("#00000000"));

        CaptionColor = styles.getColor(R.styleable.ExtendedInput_eiCaptionColor, Color.parseColor("#000000"));
        TextColor = styles.getColor(R.styleable.ExtendedInput_eiTextColor, Color.parseColor("#000000"));

        Text = styles.getString(R.styleable.ExtendedInput_eiText);
        Caption = styles.getString(R.styleable.ExtendedInput_eiCaption);
        // -1 marks a missing icon, and OnCreated loads the image only when the id is positive.
        IconSource = styles.getResourceId(R.styleable.ExtendedInput_eiIconSource, -1);

        HintColor = styles.getColor(R.styleable.ExtendedInput_eiHintColor, Color.parseColor("#808080"));
        Hint = styles.getString(R.styleable.ExtendedInput_eiHint);
        // Both ReturnType and Keyboard default to ordinal 0, which is Padra and Padrao.
        ReturnType = styles.getInt(R.styleable.ExtendedInput_eiReturnType, 0);
        Keyboard = styles.getInt(R.styleable.ExtendedInput_eiKeyboard, 0);
        // 0 means no length filter is installed at construction.
        MaxLength = styles.getInt(R.styleable.ExtendedInput_eiMaxLength, 0);
        TextNoSuggestions = styles.getBoolean(R.styleable.ExtendedInput_eiTextNoSuggestions, false);

        styles.recycle();

        // Builds the child views from the fields that were just read, so it must run after all
        // attribute reads.
        OnCreated(contexto);
    }

    private void OnCreated(final Context contexto){

        // Converts dp to pixels for this screen. Example: with a density of 2, an IconSize of 24
        // gives 48 px and marginTopIco gives 2 px, so the icon's left margin below is 20 px and
        // its right margin is 10 px.
        final int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IconSize ,contexto.getResources().getDisplayMetrics());
        final int marginTopIco = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1 ,contexto.getResources().getDisplayMetrics());
        int divisor = marginTopIco;

        // The color resource overrides the eiBorderColor attribute, so the initial border color
        // always comes from this resource.
        LayoutBorderColor = contexto.getResources().getColor(R.color.botao_acao_background_color);

        backLayout = new ExtendedLayout(contexto);
        backLayout.setCornerRadius(LayoutCornerRadius);
        backLayout.setBorderWidth(this.LayoutBorderWidth);
        backLayout.setBorderColor(LayoutBorderColor);
        backLayout.setColorsList(LayoutColorsList);

        addView(backLayout);

        // 0.9 matches the unfocused alpha that the focus listener animates back to.
        backLayout.setAlpha(0.9f);

        contentLayout = new LinearLayout(contexto);
        contentLayout.setId(R.id.obj01);
        // With a weight sum of 1, the caption/entry column (weight 1) takes all the width left
        // over by the icon and clear button, which have weight 0.
        contentLayout.setWeightSum(1f);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        image = new ImageView(contexto);
        image.setId(R.id.obj01);
        if (IconSource > 0) {
            image.setImageResource(IconSource);
        }

        // A tint of 0 (fully transparent, the default) leaves the icon untinted.
        if (IconTintColor != 0) {
            ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(IconTintColor));
        }
        LinearLayout.LayoutParams resultadoParams = new LinearLayout.LayoutParams(size, size, 0f);
        resultadoParams.setMargins(marginTopIco*10, 0, divisor*5, 0);
        contentLayout.addView(image, resultadoParams);

        layout = new LinearLayout(contexto);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes this column fill the remaining horizontal space of
        // contentLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        layoutParams.setMargins(divisor * 5, divisor * 3, 0, 0);
        contentLayout.addView(layout, layoutParams);

        label = new TextView(contexto);
        this.label.setTextColor(CaptionColor);
        // In the layout editor, SetFontSizeEditMode applies the fonts from its style table instead
        // of this resource lookup.
        if (!this.isInEditMode())
            setCaptionSize(contexto, this.CaptionSize);
        label.setText(this.Caption);
        layout.addView(label);

        entry = new EditText(contexto);
        entry.setSingleLine(true);

        // The constructor skips 0 here, while setMaxLength installs a filter for any value.
        if (MaxLength > 0) {
            InputFilter[] FiltroDigitos = new InputFilter[1];
            FiltroDigitos[0] = new InputFilter.LengthFilter(MaxLength);
            entry.setFilters(FiltroDigitos);
        }

        // The border width toggles between 2 and 0 and the alpha fades between 1.0 and 0.9 over
        // 400 ms. ForceLayout makes backLayout apply the new width.
        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    isFocused = true;

                    backLayout.animate().alpha(1.0f).setDuration(400);
                    backLayout.setBorderWidth(2);
                    backLayout.ForceLayout();
                    // The clear button appears on focus only when text is already present, and
                    // afterTextChanged keeps it in step while typing.
                    if (!Utils.StringEmpty(entry.getText().toString())) {
                        layClear.setVisibility(VISIBLE);
                    } else {
                        layClear.setVisibility(GONE);
                    }
                } else {
                    isFocused = false;

                    backLayout.animate().alpha(0.9f).setDuration(400);
                    backLayout.setBorderWidth(0);
                    backLayout.ForceLayout();

                    layClear.setVisibility(GONE);
                }
            }
        });

        entry.setTextColor(TextColor);
        entry.setBackgroundColor(0);
        entry.setHintTextColor(HintColor);
        entry.setHint(Hint);
        entry.setText(Text);

        // Padra (ordinal 0) matches no branch in setReturnType, so the EditText keeps its default
        // IME options.
        setReturnType(getImeOptions());

        // The keyboard type is captured once here, so the click and text listeners keep using it
        // even if setKeyboard is later called with another type.
        final ExtendedInput.TKeyboard input = getKeyboard();
        setKeyboard(input);

        // Must follow setKeyboard, because it ORs a flag into the input type that setKeyboard has
        // just set, and the order matters since setKeyboard replaces the whole input type.
        setTextNoSuggestions(TextNoSuggestions);

        if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            // Oculta o cursor em aparelhos Xiaomi com Android 10
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                entry.setCursorVisible(false);
            }
        }

        if (!this.isInEditMode())
            setTextSize(contexto, this.TextSize);
        layout.addView(entry);

        // A tap anywhere on the widget focuses the entry and asks for the soft keyboard, except
        // when the keyboard type was Disabled at construction.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input == ExtendedInput.TKeyboard.Disabled)
                    return;
                entry.requestFocus();
                InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        imgClear = new ExtendedImageView(contexto, null);
        imgClear.setTintColor(TextColor);
        imgClear.setImageResource(R.drawable.ic_cancel);
        // The clear icon is a 25 dp square with a 10 dp margin on each side.
        LinearLayout.LayoutParams resultadoParams1 = new LinearLayout.LayoutParams(divisor * 25, divisor * 25);
        resultadoParams1.setMargins(marginTopIco * 10, marginTopIco * 10, marginTopIco * 10, marginTopIco * 10);
        layClear = new LinearLayout(contexto);
        layClear.setId(R.id.obj03);
        layClear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);

        layClear.addView(imgClear, resultadoParams1);
        contentLayout.addView(layClear, clearParams);

        // Emptying the text fires afterTextChanged, which notifies OnTextChanged with an empty
        // string and hides this button.
        layClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                entry.setText("");
            }
        });
        // Starts hidden, and only the focus listener and afterTextChanged make it visible.
        layClear.setVisibility(GONE);

        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener runs before the Disabled and reentrancy checks, so in TipoFloat
                // mode one keystroke reports twice: first the raw text, then the formatted text
                // from the nested call.
                if (OnTextChanged != null)
                    OnTextChanged.onDataRefreshed(0, entry.getText().toString());

                // For a Disabled entry, text changes are only reported: no clear button and no
                // currency formatting.
                if (input == ExtendedInput.TKeyboard.Disabled)
                    return;

                if (!Utils.StringEmpty(entry.getText().toString()) && isFocused) {
                    layClear.setVisibility(VISIBLE);
                } else {
                    layClear.setVisibility(GONE);
                }

                // Currency mode treats the digits as cents. Example: a value of "5" is padded to
                // "005" and becomes "0.05", while "1234" becomes "12.34". Either result is then
                // passed through AsFloat and FormatCurrency.
                if (TipoFloat) {
                    // This branch is the nested call caused by the setText below, so it resets the
                    // guard and leaves the text as written.
                    if (atualizando) {
                        atualizando = false;
                        return;
                    }
                    atualizando = true;

                    String texto = entry.getText().toString();
                    if (!Utils.StringEmpty(texto)) {
                        String valor = Utils.RemoveMascara(texto);
                        // The two padding steps make sure there are at least three digits, so the
                        // substring split below always has one integer digit and two decimals. A
                        // single digit gets "00" and becomes three characters long, so the second
                        // check does not match it again.
                        if (valor.length() == 1)
                            valor = "00" + valor;
                        if (valor.length() == 2)
                            valor = "0" + valor;

                        String novoTexto = "";
                        // If splitting, parsing or formatting throws, novoTexto stays empty and
                        // the field is cleared.
                        try {
                            valor = valor.substring(0, valor.length() - 2) + "." + valor.substring(valor.length() - 2, valor.length());
                            novoTexto = Utils.FormatCurrency(Utils.AsFloat(valor));
                        } catch (Exception ignored) {
                        }

                        entry.setText(novoTexto);
                        // Writing the text resets the caret, so it is moved back to the end to let
                        // typing continue on the right.
                        entry.setSelection(entry.getText().length());
                    } else {
                        // Empty text is not rewritten, so no nested call will arrive to clear the
                        // guard, and it is cleared here instead.
                        atualizando = false;
                    }
                }
            }
        });

        if (isInEditMode()) {
            SetFontSizeEditMode();
        }
        // Added after backLayout so that the content is drawn above the background layer.
        addView(contentLayout);

        // backLayout was added directly to this RelativeLayout, so its params are
        // RelativeLayout.LayoutParams. These rules stretch it to the four edges of contentLayout,
        // found through its id.
        LayoutParams r = (RelativeLayout.LayoutParams) backLayout.getLayoutParams();
        r.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
        r.addRule(RelativeLayout.ALIGN_START, contentLayout.getId());
        r.addRule(RelativeLayout.ALIGN_END, contentLayout.getId());
        r.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());

        AtualizaLayout();

        // From here on, AtualizaLayout invalidates and requests layout.
        criando = false;
    }

    /**
     * Padra sets nothing, so calling this with Padra after another type leaves the earlier IME
     * option in place.
     */
    public void setReturnType(TReturnType tipo) {
        if (tipo == TReturnType.Done)
            entry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (tipo == TReturnType.Next)
            entry.setImeOptions(EditorInfo.IME_FLAG_NAVIGATE_NEXT);
        if (tipo == TReturnType.Search)
            entry.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Strips both "." and "," before converting. Example: "1.234,56" becomes "123456". AsLong and
     * AsFloat pass the text through unchanged.
     */
    public int AsInteger() {
        String texto = getText();
        if (!Utils.StringEmpty(texto)) {
            texto = texto.replace(".", "");
            texto = texto.replace(",", "");
        }
        return Utils.AsInteger(texto);
    }

    public long AsLong() {
        String texto = getText();
        return Utils.AsLong(texto);
    }

    public double AsFloat() {
        String texto = getText();
        return Utils.AsFloat(texto);
    }

    /**
     * Each call replaces the whole input type, so a suggestions flag added earlier by
     * setTextNoSuggestions is lost unless that method is called again.
     */
    public void setKeyboard(ExtendedInput.TKeyboard tipo) {
        Keyboard = tipo.ordinal();
        // On API 26 and above, autofill is turned off for every type except Email, which keeps the
        // platform default.
        if (tipo != TKeyboard.Email) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                entry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        }
        if (tipo == TKeyboard.Maiusculo) {
            entry.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        }
        if (tipo == TKeyboard.Password) {
            entry.setTransformationMethod(PasswordTransformationMethod.getInstance());
            entry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        if (tipo == TKeyboard.Email) {
            entry.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        }
        if (tipo == TKeyboard.Numerico) {
            entry.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (tipo == TKeyboard.Decimal) {
            entry.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        }
        // TYPE_NULL and a non-focusable entry block typing and the soft keyboard. The tap
        // listener's early return still depends on the type captured at construction.
        if (tipo == TKeyboard.Disabled) {
            entry.setInputType(InputType.TYPE_NULL);
            entry.setFocusable(false);
            entry.setCursorVisible(false);
        }
    }

    public TKeyboard getKeyboard() {
        // Throws ArrayIndexOutOfBoundsException if the stored ordinal is outside 0 to 6.
        return TKeyboard.values()[Keyboard];
    }

    public TReturnType getImeOptions() {
        return TReturnType.values()[ReturnType];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured width is written into the content width after the superclass has already
        // measured.
        RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The content row is then laid out at the full width offered by the parent on the next
        // layout pass, and the background follows through its alignment rules.
        LP.width = MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Only stores the flag, and the font changes at the next setTextSize call.
     */
    public void setTextBold(boolean TextBold) {
        this.TextBold = TextBold;
    }

    public boolean getTextBold() {
        return TextBold;
    }

    /**
     * Only stores the flag, and the caption font changes at the next setCaptionSize call.
     */
    public void setCaptionBold(boolean CaptionBold) {
        this.CaptionBold = CaptionBold;
    }

    public int getMaxLength() {
        return this.MaxLength;
    }

    /**
     * Replaces any existing filters with a single length filter. Unlike the constructor, 0 is not
     * skipped, so 0 allows no characters.
     */
    public void setMaxLength(int maxlength) {
        this.MaxLength = maxlength;

        InputFilter[] FiltroNovoDigitos = new InputFilter[1];
        FiltroNovoDigitos[0] = new InputFilter.LengthFilter(this.MaxLength);
        entry.setFilters(FiltroNovoDigitos);
    }

    /**
     * Adding TYPE_TEXT_VARIATION_VISIBLE_PASSWORD to the current input type keeps suggestions from
     * appearing. Passing false only stores the field and does not remove a flag already set.
     */
    public void setTextNoSuggestions(boolean TextNoSuggestions) {
        this.TextNoSuggestions = TextNoSuggestions;

        if (TextNoSuggestions) {
            entry.setInputType(entry.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    public boolean getCaptionBold() {
        return CaptionBold;
    }

    public int getCaptionSize() {
        return CaptionSize;
    }

    /**
     * Picks the normal or bold font by resource name, then adds a per-weight integer adjustment
     * from a string resource to the requested size. Example: if the adjustment parses to 2, a size
     * of 14 is applied as 16 sp.
     */
    public void setCaptionSize(Context contexto, int tamFonte) {

        Resources res = contexto.getResources();
        String NomeFonteNormal = contexto.getString(R.string.NOME_FONTE_NORMAL);
        String NomeFonteBold = contexto.getString(R.string.NOME_FONTE_BOLD);

        int fontFamilyId;
        String nomeFonte = NomeFonteNormal;
        if (!CaptionBold) {
            nomeFonte = NomeFonteNormal;
        } else {
            nomeFonte = NomeFonteBold;
        }

        // getIdentifier returns 0 when no font resource has that name.
        fontFamilyId = res.getIdentifier(nomeFonte, "font", contexto.getPackageName());
        Typeface fonte = ResourcesCompat.getFont(contexto, fontFamilyId);
        label.setTypeface(fonte);

        String sNormal = contexto.getString(R.string.AJUSTE_FONTE_NORMAL);
        String sBold = contexto.getString(R.string.AJUSTE_FONTE_BOLD);

        int ajusteFonte;
        if (!CaptionBold) {
            // Integer.valueOf throws NumberFormatException if the adjustment string is not an
            // integer.
            ajusteFonte = Integer.valueOf(sNormal);
        } else {
            ajusteFonte = Integer.valueOf(sBold);
        }

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamFonte + ajusteFonte);
    }

    public int getTextSize() {
        return TextSize;
    }

    /**
     * Same lookup as setCaptionSize, but driven by TextBold and applied to the entry.
     */
    public void setTextSize(Context contexto, int tamFonte) {

        Resources res = contexto.getResources();
        String NomeFonteNormal = contexto.getString(R.string.NOME_FONTE_NORMAL);
        String NomeFonteBold = contexto.getString(R.string.NOME_FONTE_BOLD);

        int fontFamilyId;
        String nomeFonte = NomeFonteNormal;
        if (!TextBold) {
            nomeFonte = NomeFonteNormal;
        } else {
            nomeFonte = NomeFonteBold;
        }

        fontFamilyId = res.getIdentifier(nomeFonte, "font", contexto.getPackageName());
        Typeface fonte = ResourcesCompat.getFont(contexto, fontFamilyId);
        entry.setTypeface(fonte);

        String sNormal = contexto.getString(R.string.AJUSTE_FONTE_NORMAL);
        String sBold = contexto.getString(R.string.AJUSTE_FONTE_BOLD);

        int ajusteFonte;
        if (!TextBold) {
            ajusteFonte = Integer.valueOf(sNormal);
        } else {
            ajusteFonte = Integer.valueOf(sBold);
        }

        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamFonte + ajusteFonte);
    }

    /**
     * Used only in the layout editor. It maps sizes 12 to 34 onto matching styles, and any other
     * size keeps the default appearance. setTextAppearance(int) needs API 23, so older editors get
     * nothing.
     */
    private void SetFontSizeEditMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (CaptionBold) {
                if (CaptionSize == 12)
                    label.setTextAppearance(R.style.FonteBold12);
                if (CaptionSize == 13)
                    label.setTextAppearance(R.style.FonteBold13);
                if (CaptionSize == 14)
                    label.setTextAppearance(R.style.FonteBold14);
                if (CaptionSize == 15)
                    label.setTextAppearance(R.style.FonteBold15);
                if (CaptionSize == 16)
                    label.setTextAppearance(R.style.FonteBold16);
                if (CaptionSize == 17)
                    label.setTextAppearance(R.style.FonteBold17);
                if (CaptionSize == 18)
                    label.setTextAppearance(R.style.FonteBold18);
                if (CaptionSize == 19)
                    label.setTextAppearance(R.style.FonteBold19);
                if (CaptionSize == 20)
                    label.setTextAppearance(R.style.FonteBold20);
                if (CaptionSize == 21)
                    label.setTextAppearance(R.style.FonteBold21);
                if (CaptionSize == 22)
                    label.setTextAppearance(R.style.FonteBold22);
                if (CaptionSize == 23)
                    label.setTextAppearance(R.style.FonteBold23);
                if (CaptionSize == 24)
                    label.setTextAppearance(R.style.FonteBold24);
                if (CaptionSize == 25)
                    label.setTextAppearance(R.style.FonteBold25);
                if (CaptionSize == 26)
                    label.setTextAppearance(R.style.FonteBold26);
                if (CaptionSize == 27)
                    label.setTextAppearance(R.style.FonteBold27);
                if (CaptionSize == 28)
                    label.setTextAppearance(R.style.FonteBold28);
                if (CaptionSize == 29)
                    label.setTextAppearance(R.style.FonteBold29);
                if (CaptionSize == 30)
                    label.setTextAppearance(R.style.FonteBold30);
                if (CaptionSize == 31)
                    label.setTextAppearance(R.style.FonteBold31);
                if (CaptionSize == 32)
                    label.setTextAppearance(R.style.FonteBold32);
                if (CaptionSize == 33)
                    label.setTextAppearance(R.style.FonteBold33);
                if (CaptionSize == 34)
                    label.setTextAppearance(R.style.FonteBold34);
            } else {
                if (CaptionSize == 12)
                    label.setTextAppearance(R.style.FonteNormal12);
                if (CaptionSize == 13)
                    label.setTextAppearance(R.style.FonteNormal13);
                if (CaptionSize == 14)
                    label.setTextAppearance(R.style.FonteNormal14);
                if (CaptionSize == 15)
                    label.setTextAppearance(R.style.FonteNormal15);
                if (CaptionSize == 16)
                    label.setTextAppearance(R.style.FonteNormal16);
                if (CaptionSize == 17)
                    label.setTextAppearance(R.style.FonteNormal17);
                if (CaptionSize == 18)
                    label.setTextAppearance(R.style.FonteNormal18);
                if (CaptionSize == 19)
                    label.setTextAppearance(R.style.FonteNormal19);
                if (CaptionSize == 20)
                    label.setTextAppearance(R.style.FonteNormal20);
                if (CaptionSize == 21)
                    label.setTextAppearance(R.style.FonteNormal21);
                if (CaptionSize == 22)
                    label.setTextAppearance(R.style.FonteNormal22);
                if (CaptionSize == 23)
                    label.setTextAppearance(R.style.FonteNormal23);
                if (CaptionSize == 24)
                    label.setTextAppearance(R.style.FonteNormal24);
                if (CaptionSize == 25)
                    label.setTextAppearance(R.style.FonteNormal25);
                if (CaptionSize == 26)
                    label.setTextAppearance(R.style.FonteNormal26);
                if (CaptionSize == 27)
                    label.setTextAppearance(R.style.FonteNormal27);
                if (CaptionSize == 28)
                    label.setTextAppearance(R.style.FonteNormal28);
                if (CaptionSize == 29)
                    label.setTextAppearance(R.style.FonteNormal29);
                if (CaptionSize == 30)
                    label.setTextAppearance(R.style.FonteNormal30);
                if (CaptionSize == 31)
                    label.setTextAppearance(R.style.FonteNormal31);
                if (CaptionSize == 32)
                    label.setTextAppearance(R.style.FonteNormal32);
                if (CaptionSize == 33)
                    label.setTextAppearance(R.style.FonteNormal33);
                if (CaptionSize == 34)
                    label.setTextAppearance(R.style.FonteNormal34);
            }

            if (TextBold) {
                if (TextSize == 12)
                    entry.setTextAppearance(R.style.FonteBold12);
                if (TextSize == 13)
                    entry.setTextAppearance(R.style.FonteBold13);
                if (TextSize == 14)
                    entry.setTextAppearance(R.style.FonteBold14);
                if (TextSize == 15)
                    entry.setTextAppearance(R.style.FonteBold15);
                if (TextSize == 16)
                    entry.setTextAppearance(R.style.FonteBold16);
                if (TextSize == 17)
                    entry.setTextAppearance(R.style.FonteBold17);
                if (TextSize == 18)
                    entry.setTextAppearance(R.style.FonteBold18);
                if (TextSize == 19)
                    entry.setTextAppearance(R.style.FonteBold19);
                if (TextSize == 20)
                    entry.setTextAppearance(R.style.FonteBold20);
                if (TextSize == 21)
                    entry.setTextAppearance(R.style.FonteBold21);
                if (TextSize == 22)
                    entry.setTextAppearance(R.style.FonteBold22);
                if (TextSize == 23)
                    entry.setTextAppearance(R.style.FonteBold23);
                if (TextSize == 24)
                    entry.setTextAppearance(R.style.FonteBold24);
                if (TextSize == 25)
                    entry.setTextAppearance(R.style.FonteBold25);
                if (TextSize == 26)
                    entry.setTextAppearance(R.style.FonteBold26);
                if (TextSize == 27)
                    entry.setTextAppearance(R.style.FonteBold27);
                if (TextSize == 28)
                    entry.setTextAppearance(R.style.FonteBold28);
                if (TextSize == 29)
                    entry.setTextAppearance(R.style.FonteBold29);
                if (TextSize == 30)
                    entry.setTextAppearance(R.style.FonteBold30);
                if (TextSize == 31)
                    entry.setTextAppearance(R.style.FonteBold31);
                if (TextSize == 32)
                    entry.setTextAppearance(R.style.FonteBold32);
                if (TextSize == 33)
                    entry.setTextAppearance(R.style.FonteBold33);
                if (TextSize == 34)
                    entry.setTextAppearance(R.style.FonteBold34);
            } else {
                if (TextSize == 12)
                    entry.setTextAppearance(R.style.FonteNormal12);
                if (TextSize == 13)
                    entry.setTextAppearance(R.style.FonteNormal13);
                if (TextSize == 14)
                    entry.setTextAppearance(R.style.FonteNormal14);
                if (TextSize == 15)
                    entry.setTextAppearance(R.style.FonteNormal15);
                if (TextSize == 16)
                    entry.setTextAppearance(R.style.FonteNormal16);
                if (TextSize == 17)
                    entry.setTextAppearance(R.style.FonteNormal17);
                if (TextSize == 18)
                    entry.setTextAppearance(R.style.FonteNormal18);
                if (TextSize == 19)
                    entry.setTextAppearance(R.style.FonteNormal19);
                if (TextSize == 20)
                    entry.setTextAppearance(R.style.FonteNormal20);
                if (TextSize == 21)
                    entry.setTextAppearance(R.style.FonteNormal21);
                if (TextSize == 22)
                    entry.setTextAppearance(R.style.FonteNormal22);
                if (TextSize == 23)
                    entry.setTextAppearance(R.style.FonteNormal23);
                if (TextSize == 24)
                    entry.setTextAppearance(R.style.FonteNormal24);
                if (TextSize == 25)
                    entry.setTextAppearance(R.style.FonteNormal25);
                if (TextSize == 26)
                    entry.setTextAppearance(R.style.FonteNormal26);
                if (TextSize == 27)
                    entry.setTextAppearance(R.style.FonteNormal27);
                if (TextSize == 28)
                    entry.setTextAppearance(R.style.FonteNormal28);
                if (TextSize == 29)
                    entry.setTextAppearance(R.style.FonteNormal29);
                if (TextSize == 30)
                    entry.setTextAppearance(R.style.FonteNormal30);
                if (TextSize == 31)
                    entry.setTextAppearance(R.style.FonteNormal31);
                if (TextSize == 32)
                    entry.setTextAppearance(R.style.FonteNormal32);
                if (TextSize == 33)
                    entry.setTextAppearance(R.style.FonteNormal33);
                if (TextSize == 34)
                    entry.setTextAppearance(R.style.FonteNormal34);
            }
        }
    }

    /**
     * Values are raw pixels, unlike the dp conversion in OnCreated, and no layout is requested, so
     * the change shows at the next layout pass.
     */
    public void setIconSize(int tamanho) {
        image.getLayoutParams().height = tamanho;
        image.getLayoutParams().width = tamanho;
    }

    public void setIconTintColor(int color) {
        ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(color));
    }

    public void setCaptionColor(int color) {
        label.setTextColor(color);
    }

    /**
     * The clear icon is tinted with the text color so that the two stay matching.
     */
    public void setTextColor(int color) {
        entry.setTextColor(color);
        imgClear.setTintColor(color);
    }

    public void setHintColor(int color) {
        entry.setHintTextColor(color);
    }

    /**
     * Both calls are needed: invalidate redraws and requestLayout remeasures.
     */
    public void AtualizaLayout() {
        if (criando) return;

        invalidate();
        requestLayout();
    }

    public void setHint(String texto) {
        this.entry.setHint(texto);
    }

    public String getHint() {
        // Returns "" instead of null when no hint is set.
        return this.entry.getHint() == null ? "" : this.entry.getHint().toString();
    }

    public void setText(String texto) {
        this.entry.setText(texto);
    }

    public String getText() {
        return this.entry.getText().toString();
    }

    public void setCaption(String texto) {
        this.label.setText(texto);
    }

    public String getCaption() {
        return this.label.getText().toString();
    }

    public void setIconSource(int idSource) {
        this.image.setImageResource(idSource);
    }

    /**
     * Stored only, and it reaches the background when setLayoutColorsList is called.
     */
    public void setLayoutCornerRadius(float CornerRadius) {
        this.LayoutCornerRadius = CornerRadius;
    }

    public float getLayoutCornerRadius() {
        return this.LayoutCornerRadius;
    }

    public float getLayoutBorderWidth() {
        return this.LayoutBorderWidth;
    }

    public void setBorderWidth(float width) {
        this.LayoutBorderWidth = width;
    }

    public int getLayoutBorderColor() {
        return this.LayoutBorderColor;
    }

    public void setLayoutBorderColor(int color) {
        this.LayoutBorderColor = color;
    }

    public String getLayoutColorsList() {
        return this.LayoutColorsList;
    }

    /**
     * Pushes the stored radius, border width and border color to backLayout along with the colors,
     * so call it after the other layout setters for their values to take effect.
     */
    public void setLayoutColorsList(String ColorsList) {
        this.LayoutColorsList = ColorsList;

        this.backLayout.setCornerRadius(this.LayoutCornerRadius);
        this.backLayout.setBorderWidth(this.LayoutBorderWidth);
        this.backLayout.setBorderColor(this.LayoutBorderColor);
        this.backLayout.setColorsList(this.LayoutColorsList);
    }
}
