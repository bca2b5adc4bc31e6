/*
 * Sends a byte array to a Bluetooth printer from the plugin's executor. Kind 1 writes to the
 * stream it was given and, on failure, closes the plugin's connection. Every other kind opens its
 * own socket to macAddress, writes, and always closes that socket in finally. Each path posts
 * exactly one success or one error to the result through the plugin's main handler.
 */
package printing;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

import bluetooth.BluetoothPrinterPlugin;
import common.MethodResult;
import util.IoUtils;

/**
 * Runs on the plugin's executor and replies on the main thread. Kind 1 writes to the open
 * connection's stream (writeBytes); kind 2 opens a socket of its own to macAddress, writes and
 * closes it (printBytes).
 */
public final class PrintTask implements Runnable {
    public final String macAddress;
    public final byte[] bytes;
    public final OutputStream out;
    public final BluetoothPrinterPlugin plugin;
    public final MethodResult result;
    public final int kind;

    public PrintTask(byte[] bytes, OutputStream out, BluetoothPrinterPlugin plugin, MethodResult result, int kind) {
        // Kind 1 form: there is no address, and the stream is given.
        this(null, bytes, out, plugin, result, kind);
    }

    public PrintTask(String macAddress, byte[] bytes, BluetoothPrinterPlugin plugin, MethodResult result, int kind) {
        // Socket form: the stream is null and is taken from the new socket.
        this(macAddress, bytes, null, plugin, result, kind);
    }

    private PrintTask(String macAddress, byte[] bytes, OutputStream out, BluetoothPrinterPlugin plugin, MethodResult result, int kind) {
        this.macAddress = macAddress;
        this.bytes = bytes;
        this.out = out;
        this.plugin = plugin;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 1 takes this branch; any other value, not just 2, goes down the socket path.
        if (kind == 1) {
            try {
                write(out);
                plugin.mainHandler.post(() -> result.success(true));
            } catch (IOException e) {
                // The plugin's connection is closed before WRITE_FAILED is posted.
                plugin.closeConnection();
                replyError("WRITE_FAILED", "Error al enviar datos a la impresora: " + e.getMessage());
            }
            return;
        }
        BluetoothSocket socket = plugin.openSocket(macAddress);
        if (socket == null) {
            replyError("CONNECTION_FAILED", "No se pudo conectar con la impresora " + macAddress);
            return;
        }
        try {
            // finally closes the socket on both paths; on failure the error is posted first, and
            // the close runs as the return leaves the try.
            write(socket.getOutputStream());
        } catch (IOException e) {
            replyError("PRINT_FAILED", "Error al imprimir: " + e.getMessage());
            return;
        } finally {
            IoUtils.closeQuietly(socket);
        }
        // Posted only after the socket is closed, so a success reply means the bytes were written
        // and flushed.
        plugin.mainHandler.post(() -> result.success(true));
    }

    private void write(OutputStream stream) throws IOException {
        stream.write(bytes);
        // flush pushes any buffered bytes out before the socket is closed or the reply is sent.
        stream.flush();
    }

    private void replyError(String code, String message) {
        plugin.mainHandler.post(() -> result.error(code, message, null));
    }
}
