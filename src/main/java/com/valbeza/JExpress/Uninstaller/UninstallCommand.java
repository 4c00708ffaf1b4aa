package com.valbeza.JExpress.Uninstaller;

import java.util.Vector;

// Class for holding parsed instruction commands
final class UninstallCommand {

    String name;

    Vector args;

    public UninstallCommand(String name, Vector args) {
        this.name = name;
        this.args = args;
    }
}
