package com.landazo.dassistance.callback;

public interface Checkable {
    boolean isChecked();
}
