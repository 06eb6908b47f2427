/*
 * Renders the password-change form: a heading that becomes an initial-password prompt when
 * appState.mustChangePassword is set, three masked fields for the old, new and confirmation
 * passwords, and a save button. The caller owns the three MutableState holders. All inputs and the
 * button are disabled while appState.busy is true. Clicking save passes the three strings to
 * vm.changePassword and then empties every field.
 */
package com.dorrevio.mes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

internal class AccountPasswordSection(
    private val appState: AppState,
    private val vm: MesViewModel,
    private val oldPasswordState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Heading(if (appState.mustChangePassword) "请修改初始密码" else "修改密码")
        OutlinedTextField(
            value = oldPasswordState.value,
            onValueChange = { oldPasswordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.busy,
            label = { Text("原密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = newPasswordState.value,
            onValueChange = { newPasswordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.busy,
            label = { Text("新密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = confirmPasswordState.value,
            onValueChange = { confirmPasswordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.busy,
            label = { Text("确认新密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Primary(
            "保存密码",
            !appState.busy,
            remember(vm) {
                {
                    // All three values, including the confirmation, are passed as typed. No
                    // comparison of the new and confirmation passwords is done here.
                    vm.changePassword(
                        oldPasswordState.value,
                        newPasswordState.value,
                        confirmPasswordState.value,
                    )
                    // The fields are cleared unconditionally after the call, so a rejected change
                    // means retyping all three.
                    oldPasswordState.value = ""
                    newPasswordState.value = ""
                    confirmPasswordState.value = ""
                }
            },
        )
    }
}
