package com.wellefen.pocapan.web

/**
 * Interfaz para recibir datos de blobs desde JavaScript
 */
interface BlobDataCallback {
    /**
     * Se llama cuando se reciben datos de blob desde JavaScript
     * @param blobData Datos del blob
     */
    fun onBlobDataReceived(blobData: String)
}
