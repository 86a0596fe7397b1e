package com.dorrobex.moduleGetFile;

public final class R {
	private R() {
	}

}
