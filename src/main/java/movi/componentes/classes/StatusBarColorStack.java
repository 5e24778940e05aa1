package movi.componentes.classes;

/**
 * Colour of the status bar a screen or popup asks for; Unchanged keeps the current one.
 */
public enum StatusBarColorStack {
    /**
     * ExtendedPopupWindow takes one of these; LojaPreferencia passes DefaultTheme.
     */
    DefaultTheme, WhiteTitle, BlackTitle, Unchanged
}
