/*
 * Hosts the Compose UI and connects barcode scanning to it. A scan result is stored in the scanned
 * state, which MesApp receives as scannedSn. MesApp calls onScannedConsumed to reset it to an
 * empty string, so the same value is not handled twice. A value that has not been handled yet is
 * written to the instance-state bundle.
 */
package com.dorrevio.mes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : ComponentActivity() {
    private val scanned = mutableStateOf("")
    /**
     * This is a field initializer, so the launcher is registered before the activity starts. A
     * cancelled scan has null contents and leaves the state unchanged.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { scanned.value = it }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a scan that was not yet handled before the activity was recreated. A missing
        // key gives an empty string, which means nothing is pending.
        scanned.value = savedInstanceState?.getString("pending_scan").orEmpty()
        enableEdgeToEdge()
        setContent {
            MesTheme {
                MesApp(
                    scannedSn = scanned.value,
                    onScannedConsumed = { scanned.value = "" },
                    onRequestScan = {
                        scanner.launch(
                            ScanOptions()
                                .setPrompt("扫描产品 SN")
                                .setBeepEnabled(true)
                                .setOrientationLocked(false)
                        )
                    }
                )
            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pending_scan", scanned.value)
        super.onSaveInstanceState(outState)
    }
}
