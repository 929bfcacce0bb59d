/*
 * The application's configuration; the canvas creates one and reads nothing from it yet.
 */
final class AppConfig {
}
