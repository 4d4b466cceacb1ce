/*
 * Renders the stored login values as an editable form inside an alert dialog. Each field's text
 * lives in remembered Compose state seeded from a single repository read, so typing changes only
 * that state. Save writes all four values in one call and then runs the autofill callback. Cancel,
 * back and outside taps call onDismiss and write nothing. Each field carries a test tag equal to
 * its key.
 */
package com.example.ui.credential

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.CredentialRepository
import com.example.data.UserCredentials

/**
 * Shows the stored credentials for editing. Save stores the typed values, then hands over to
 * [onAutoFillCredentials]; Cancel and a tap outside call [onDismiss] and store nothing.
 */
@Composable
fun CredentialManagerDialog(
    repository: CredentialRepository,
    onDismiss: () -> Unit,
    onAutoFillCredentials: () -> Unit
) {
    // Read once while the dialog stays in composition; closing and reopening it reads the
    // repository again, so it shows what Save wrote.
    val stored = remember { repository.getCredentials() }
    var phone by remember { mutableStateOf(stored.phone) }
    var password by remember { mutableStateOf(stored.password) }
    var email by remember { mutableStateOf(stored.email) }
    var username by remember { mutableStateOf(stored.username) }

    // In the Save handler the write comes before onAutoFillCredentials, so that callback can read
    // the new values back from the repository.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Saved login") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CredentialField("phone", "Phone", phone, KeyboardType.Phone) { phone = it }
                CredentialField("password", "Password", password, KeyboardType.Password) { password = it }
                CredentialField("email", "Email", email, KeyboardType.Email) { email = it }
                CredentialField("username", "Username", username, KeyboardType.Text) { username = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                repository.saveCredentials(UserCredentials(phone, password, email, username))
                onAutoFillCredentials()
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Shared by all four fields; tag is what the tests look up to find each one.
 */
@Composable
private fun CredentialField(
    tag: String,
    label: String,
    value: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit
) {
    // Only the Password keyboard type masks its text; the other three fields show plain text, each
    // on a single line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.testTag(tag)
    )
}
