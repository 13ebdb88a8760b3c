package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnotra.app.domain.L
import com.selnotra.app.domain.OwnMaterials

/**
 * Gemeinsame Eingabemaske zum Anlegen und Bearbeiten eines eigenen Werkstoffs.
 */
@Composable
fun OwnMaterialForm(
  editing: OwnMaterials.OwnMaterial?,
  others: List<OwnMaterials.OwnMaterial>,
  onSave: (OwnMaterials.OwnMaterial) -> Unit,
  onRemove: (() -> Unit)?,
) {
  val muted = Color(0xFF6B7280)
  // Each input state is keyed on editing, so passing a different material, or switching between
  // null and a material, resets every field and clears the error. Recomposition with the same
  // object keeps whatever the user has typed.
  var name by remember(editing) { mutableStateOf(editing?.name ?: "") }
  var group by remember(editing) { mutableStateOf(editing?.group ?: "") }
  // Stored numbers are turned back into text through shown, so a density of 7.85 starts as "7,85"
  // and 8.0 as "8". Optional values that are null start as an empty field.
  var density by remember(editing) { mutableStateOf(editing?.let { shown(it.densityKgDm3) } ?: "") }
  var rm by remember(editing) { mutableStateOf(editing?.rmMpa?.let { shown(it) } ?: "") }
  var rMin by remember(editing) { mutableStateOf(editing?.rMinFactor?.let { shown(it) } ?: "") }
  // Holds the message from the last failed save attempt. Every edit and every group click sets it
  // back to null, so an old error never stays beside changed input.
  var problem by remember(editing) { mutableStateOf<String?>(null) }
  // Ohne gewählte Gruppe gilt der Werkstoff als biegbar.
  val bendable = group.isBlank() || OwnMaterials.bendable(group)

  Column(
    modifier = Modifier.widthIn(max = 560.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      L(
        "Alle Werte sind eigene Angaben des Betriebs, ohne Herstellergarantie. " +
          "Sie werden überall so gekennzeichnet."
      ),
      color = muted,
      fontSize = 12.sp,
    )
    Field(L("Name des Werkstoffs"), name) { name = it; problem = null }

    Text(L("Werkstoffgruppe"), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The chips act as a single choice: clicking one replaces group, and selection compares by
      // equality. At most one chip is highlighted, and there is no way to clear the group again.
      for (g in OwnMaterials.groups()) {
        FilterChip(
          selected = group == g,
          onClick = { group = g; problem = null },
          label = { Text(L(g), fontSize = 13.sp) },
        )
      }
    }
    if (!bendable) {
      Text(
        L(
          "Werkstoffe dieser Gruppe werden nur geschnitten, nicht gebogen. " +
            "Ein Teil mit Biegungen wird als nicht kantbar gemeldet."
        ),
        color = muted,
        fontSize = 12.sp,
      )
    }

    Field(L("Dichte (kg/dm³)"), density) { density = it; problem = null }
    // Only the label wording changes with bendable. Whether an empty Rm is accepted is decided by
    // OwnMaterials.problem when the user saves.
    Field(
      if (bendable) L("Festigkeit Rm (MPa)") else L("Festigkeit Rm (MPa, optional)"),
      rm,
    ) { rm = it; problem = null }
    Field(L("Mindestbiegeradius R/t (optional)"), rMin) { rMin = it; problem = null }
    Text(
      L("Ohne Mindestbiegeradius bleibt die Radiusprüfung offen; es wird kein Wert angenommen."),
      color = muted,
      fontSize = 12.sp,
    )

    // The stored message is passed through L only at display time.
    problem?.let { Text(L(it), color = Color(0xFFB42318), fontSize = 13.sp) }

    Row(
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Validation runs only on click. OwnMaterials.problem checks the raw strings, including
      // against others, and only a null result lets OwnMaterials.of build the material and hand it
      // to onSave. The form itself keeps nothing after saving.
      Button(
        onClick = {
          val p = OwnMaterials.problem(name, group, density, rm, rMin, others)
          if (p != null) problem = p
          else onSave(OwnMaterials.of(name, group, density, rm, rMin))
        },
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8590C)),
      ) {
        // A null editing means a new entry, and here it only changes the button text.
        Text(
          if (editing == null) L("Werkstoff hinzufügen") else L("Änderungen speichern")
        )
      }
      // The remove button exists only when the caller supplies onRemove. It is called directly,
      // without validation or confirmation.
      if (onRemove != null) {
        TextButton(onClick = onRemove) {
          Text("Entfernen")
        }
      }
    }
  }
}

/**
 * A shared single-line, full-width field. The caller owns the text and receives every change
 * through onChange.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
  OutlinedTextField(
    value = value,
    onValueChange = onChange,
    modifier = Modifier.fillMaxWidth(),
    label = { Text(label) },
    singleLine = true,
    shape = RoundedCornerShape(14.dp),
  )
}

/**
 * Whole numbers lose their fraction (12.0 becomes "12"). Other values use Double.toString with the
 * point swapped for a comma (0.5 becomes "0,5").
 */
private fun shown(v: Double) =
  (if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()).replace('.', ',')
