/*
 * Empty FileProvider subclass; all behaviour comes from the androidx FileProvider base class.
 */
package co.quarofen.scannerapp.provider;

import androidx.core.content.FileProvider;

public final class MyFileProvider extends FileProvider {
}
