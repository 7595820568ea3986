package com.rennedor.config;

/** One entry of the resolution popup; textColo marks the stored one. */
public class ResParams {
    private final String params;
    private boolean textColo;

    public ResParams(String params, boolean textColo) {
        this.params = params;
        this.textColo = textColo;
    }

    public String getParams() {
        return params;
    }

    public boolean isTextColo() {
        return textColo;
    }

    public void setTextColo(boolean textColo) {
        this.textColo = textColo;
    }
}
