package com.seltavio.cca.ui;

public interface BackAwareFragment {
}
