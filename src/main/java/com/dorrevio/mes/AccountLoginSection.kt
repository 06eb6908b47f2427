/*
 * Renders the operator login form inside a column: a heading, the current station taken from
 * appState, a username field, a masked password field and a login button. The caller owns the text
 * in MutableState holders, so typed values survive recomposition and the caller can read or reset
 * them. The fields and the button are disabled while appState.busy is true.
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

internal class AccountLoginSection(
    private val appState: AppState,
    private val usernameState: MutableState<String>,
    private val vm: MesViewModel,
    private val passwordState: MutableState<String>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Heading("操作员登录")
        DataRow("当前工位", appState.station)
        OutlinedTextField(
            value = usernameState.value,
            onValueChange = { usernameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.busy,
            label = { Text("用户名") },
            singleLine = true,
        )
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !appState.busy,
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Primary(
            "登录",
            !appState.busy,
            remember(vm, usernameState) {
                {
                    vm.login(
                        usernameState.value,
                        passwordState.value,
                    )
                    // The password is emptied right after login is called, whatever the outcome,
                    // so it does not stay in the field. The username is kept.
                    passwordState.value = ""
                }
            },
        )
    }
}
