package rikka.hidden.compat;

public final class R {
}
