package com.wellefen.pocapan.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import com.wellefen.pocapan.debug.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Contract personalizado para file chooser con soporte para cámara de fotos
 *
 * Permite al usuario elegir entre tomar una foto con la cámara
 * o seleccionar archivos existentes del dispositivo.
 */
class FileChooserContract : ActivityResultContract<Triple<String, String, Boolean>, Array<Uri>?>() {
    
    // Almacenar la URI de la foto capturada
    private var cameraPhotoUri: Uri? = null
    
    /**
     * The camera file URI is kept on this instance between createIntent and parseResult, so one
     * instance must serve one launch at a time. The URI is cleared first so that a URI from an
     * earlier launch is never returned.
     */
    override fun createIntent(context: Context, input: Triple<String, String, Boolean>): Intent {
        // Resetear la URI de la cámara en cada nuevo intento
        cameraPhotoUri = null
        
        Logger.debug("createIntent - Reset cameraPhotoUri")
        val (mimeType, title, allowMultiple) = input
        
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = mimeType
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        
        // Intents adicionales de cámara para el selector
        val cameraIntents = mutableListOf<Intent>()
        
        // Intent para cámara solo para imágenes (con ruta específica)
        if (mimeType.startsWith("image/")) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera option is offered only when some activity can handle image capture.
            // Otherwise only the content picker is shown.
            if (cameraIntent.resolveActivity(context.packageManager) != null) {
                val photoFile = createImageFile(context)
                if (photoFile != null) {
                    // The authority must match a FileProvider declared as
                    // "<packageName>.fileprovider". getUriForFile throws if the file lies outside
                    // that provider's configured paths.
                    cameraPhotoUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        photoFile
                    )
                    // With EXTRA_OUTPUT the camera writes into the temp file instead of returning
                    // data. parseResult relies on that missing data and clipData to recognise a
                    // capture.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                    Logger.debug("createIntent - Camera photo URI: $cameraPhotoUri")
                    cameraIntents.add(cameraIntent)
                }
            }
        }
        
        val chooserIntent = Intent.createChooser(contentIntent, title)
        
        // Agregar intent de cámara si está disponible
        if (cameraIntents.isNotEmpty()) {
            // The camera intents appear as extra entries next to the apps that can open the
            // requested MIME type.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        }
        
        return chooserIntent
    }
    
    override fun parseResult(resultCode: Int, intent: Intent?): Array<Uri>? {
        Logger.debug("parseResult - ResultCode: $resultCode, intent: $intent, cameraPhotoUri: $cameraPhotoUri")
        
        if (resultCode != Activity.RESULT_OK) {
            Logger.debug("parseResult - Result not OK, returning null")
            // Limpiar estado si la operación no fue exitosa
            cameraPhotoUri = null
            return null
        }
        
        // Si tenemos una URI de cámara y no hay datos en el intent, significa que se capturó una foto
        if (cameraPhotoUri != null && intent?.data == null && intent?.clipData == null) {
            Logger.debug("parseResult - Camera photo captured, returning cameraPhotoUri: $cameraPhotoUri")
            // A camera URI together with an intent carrying no data URI and no clipData is treated
            // as a capture.
            // The returned URI points at the temp file in cacheDir.
            val result = arrayOf(cameraPhotoUri!!)
            cameraPhotoUri = null // Limpiar después de usar
            return result
        }
        
        // Limpiar cualquier URI de cámara que pueda estar colgada
        cameraPhotoUri = null
        
        // Si intent es null, el usuario canceló el selector
        if (intent == null) {
            Logger.debug("parseResult - Intent is null (cancelled)")
            return null
        }
        
        // Verificar si es selección múltiple
        val clipData = intent.clipData
        // clipData is checked before data, because a multi-select result lists its items in
        // clipData.
        if (clipData != null) {
            // Selección múltiple
            Logger.debug("parseResult - Multiple selection via clipData, itemCount: ${clipData.itemCount}")
            return Array(clipData.itemCount) { i ->
                clipData.getItemAt(i).uri
            }
        } else {
            // Selección simple
            val data = intent.data
            if (data != null) {
                Logger.debug("parseResult - Single selection via data URI: $data")
                return arrayOf(data)
            }
            // An OK result without URIs returns null, the same as a cancel, never an empty array.
            Logger.debug("parseResult - No data found in intent")
            return null
        }
    }
    
    private fun createImageFile(context: Context): File? {
        return try {
            // createTempFile adds a random part before ".jpg", so two captures in the same second
            // still get distinct files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            val storageDir = context.cacheDir
            val image = File.createTempFile(imageFileName, ".jpg", storageDir)
            Logger.debug("createImageFile - Created temp file: ${image.absolutePath}")
            image
        } catch (e: Exception) {
            // On any failure the method returns null, and the chooser simply omits the camera
            // option.
            Logger.debug("createImageFile - Failed to create temp file: ${e.message}")
            null
        }
    }
}
