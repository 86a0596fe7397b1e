package com.dorrobex.moduleFileScan;

public final class R {
    private R() {
    }
}
