/*
 * Lists the dashboard pages, each carrying its own display title string.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

enum class Page(val title: String) {
    Home("Главная"),
    Locations("Локации"),
    Split("Сплит-туннель"),
    Settings("Настройки"),
    Call("Звонок"),
}
