/*
 * Three night-mode settings: on, off and auto.
 */
package ru.yandex;

public enum NightMode {
    NIGHT_ON,
    NIGHT_OFF,
    NIGHT_AUTO
}
