/*
 * Renders one inspection checklist item as the body of a column. It shows either a read-only
 * summary of a recorded result or editors for the current answer. invoke draws a header row and an
 * optional range hint, then picks a branch from writable, state.selectedPending and the task's
 * status. In the editing branch, every change copies answer with one field replaced and passes it,
 * with item.code, to vm.answer. The only state this code keeps itself is the flag that reveals the
 * note and evidence fields.
 */
package com.dorrevio.mes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Drawn like the other section classes, by invoking an instance inside a Column's content. All
 * inputs come through the constructor.
 */
internal class InspectionItemContent(
    private val item: InspectionItem,
    private val writable: Boolean,
    private val state: AppState,
    private val task: JSONObject,
    private val results: Map<String, JSONObject>,
    private val answer: Answer,
    private val vm: MesViewModel,
    private val index: Int
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Numbering is one-based: an index of 0 is shown as "1.".
            Heading("${index + 1}. ${item.label}")
            if (item.required) Text("*", color = Red)
            if (item.critical) Text("关键项", color = Red, fontSize = 12.sp)
        }
        // The hint appears when at least one bound is set, and a blank bound is replaced by a
        // placeholder. For example, lower "5", upper "" and unit "mm" show 5, the placeholder,
        // then "mm".
        if (item.lower.isNotBlank() || item.upper.isNotBlank()) {
            val lower = if (item.lower.isBlank()) "不限" else item.lower
            val upper = if (item.upper.isBlank()) "不限" else item.upper
            Hint("标准范围：$lower ～ $upper ${item.unit}")
        }
        // The summary branch needs all three conditions. With writable false, no selectedPending
        // and status "completed", the recorded result is shown. With status "overdue", the editors
        // are drawn instead, but they are disabled.
        if (!writable && state.selectedPending == null && task.text("status") !in listOf(
                "pending",
                "in_progress",
                "overdue"
            )
        ) {
            // A missing entry for item.code leaves the result null, so each row shows a dash and
            // no pass/fail line is drawn.
            val result = results[item.code]
            DataRow("检查结果", inspectionResultLabel(item, result))
            DataRow("备注", result?.text("note") ?: "—")
            DataRow("证据", result?.text("evidence") ?: "—")
            result?.let {
                // optBoolean yields false when "passed" is absent, so a stored result without that
                // key is shown in red as not meeting the standard.
                val passed = it.optBoolean("passed")
                Text(
                    if (passed) "符合要求" else "与标准不符",
                    color = if (passed) Green else Red,
                    fontSize = 14.sp
                )
            }
        } else {
            if (item.type == "boolean") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The expected value always comes first. When expectedBool is false, the first
                    // choice stores "false" and the second stores "true". Values are kept as the
                    // strings of the booleans.
                    val choices = listOf(item.expectedBool to "合格", !item.expectedBool to "不合格")
                    for ((choiceValue, choiceLabel) in choices) {
                        // Tapping the selected choice again clears it when the item is optional.
                        val pick = remember(vm, item, answer, choiceValue) {
                            {
                                // Example: the item is optional and answer.value is "true".
                                // Tapping the "true" choice stores "", while tapping the other
                                // choice stores "false". A required item keeps "true".
                                val toggled = if (!item.required && answer.value == choiceValue.toString()) ""
                                else choiceValue.toString()
                                vm.answer(item.code, answer.copy(value = toggled))
                            }
                        }
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = writable, onClick = pick),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            RadioButton(
                                selected = answer.value == choiceValue.toString(),
                                onClick = pick,
                                enabled = writable
                            )
                            Text(choiceLabel, fontSize = 14.sp)
                        }
                    }
                }
            } else if (item.type == "select") {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    for (option in item.options) {
                        // answer is a remember key so the lambda is rebuilt for each new answer. A
                        // stale capture would copy an old answer and wipe the note or evidence
                        // edits made since.
                        val pick = remember(vm, item, answer, option) {
                            {
                                val toggled = if (!item.required && answer.value == option) "" else option
                                vm.answer(item.code, answer.copy(value = toggled))
                            }
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = writable, onClick = pick),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            RadioButton(
                                selected = answer.value == option,
                                onClick = pick,
                                enabled = writable
                            )
                            Text(option, fontSize = 14.sp)
                        }
                    }
                }
            } else {
                // Numbers only get a decimal keyboard and a single-line field. The text is passed
                // through unchecked, so a number item can still hold any string.
                val keyboard = KeyboardOptions(
                    keyboardType = if (item.type == "number") KeyboardType.Decimal else KeyboardType.Text
                )
                val onChange = remember(vm, item, answer) {
                    { v: String -> vm.answer(item.code, answer.copy(value = v)) }
                }
                OutlinedTextField(
                    value = answer.value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = writable,
                    label = { Text("检查值") },
                    suffix = {
                        Text(
                            inspectionSuffix(item),
                            color = Muted,
                            fontSize = 13.sp
                        )
                    },
                    keyboardOptions = keyboard,
                    singleLine = item.type == "number"
                )
            }

            // Only optional boolean and select items can be cleared by tapping again, so the hint
            // is limited to them.
            if (!item.required && item.type in listOf("boolean", "select")) {
                Hint("选填；再次点击已选项可取消")
            }
            // Note and evidence fields start expanded when either already has content.
            val extra = remember(item.code) {
                // Keyed on item.code alone, the initial value is computed once per item. Later
                // answer changes never collapse the fields, and nothing here sets the flag back to
                // false.
                mutableStateOf(answer.note.isNotBlank() || answer.evidence.isNotBlank())
            }
            if (extra.value) {
                val onNote = remember(vm, item, answer) {
                    { v: String -> vm.answer(item.code, answer.copy(note = v)) }
                }
                OutlinedTextField(
                    value = answer.note,
                    onValueChange = onNote,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = writable,
                    label = { Text("备注") }
                )
            }
            // Evidence stays visible for items that require it, even while note is hidden.
            if (item.evidenceRequired || extra.value) {
                val onEvidence = remember(vm, item, answer) {
                    { v: String -> vm.answer(item.code, answer.copy(evidence = v)) }
                }
                OutlinedTextField(
                    value = answer.evidence,
                    onValueChange = onEvidence,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = writable,
                    label = { inspectionLabel(item) }
                )
            }
            if (!extra.value) {
                // The link disappears once extra becomes true, because the surrounding check then
                // fails.
                val enableExtra = remember(extra) { { extra.value = true } }
                Text(
                    "添加备注 / 证据",
                    modifier = Modifier
                        .clickable(enabled = writable, onClick = enableExtra)
                        .padding(vertical = 4.dp),
                    color = Blue,
                    fontSize = 12.sp
                )
            }
        }
    }
}
