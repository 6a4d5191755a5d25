// Editing the cells of a list in place: qe_add names the columns of the cells of a view.

var qe_columns = window.qe_columns || {};

function qe_add(view_def, columns) {
	var c = [];
	for (var i = 0; i < columns.length; i += 2)
		c.push({name: columns[i], type: columns[i + 1]});
	qe_columns[view_def] = c;
}

function qe_send(view_def, cell, value, fn) {
	var column = qe_columns[view_def][cell.cellIndex];
	XHR_post(context + '/db', 'db_cmd=update&db_view_def=' + view_def + '&db_key_value=' + cell.getParent('tr').get('kv') + '&' + column.name + '=' + encodeURIComponent(value), fn);
}

// a click on a text cell of a row turns it into an input that saves its value when it loses the focus
function quick_edit(event, view_def) {
	var cell = $(event.target);
	if (cell.get('tag') != 'td')
		return;
	var column = qe_columns[view_def] && qe_columns[view_def][cell.cellIndex];
	if (!column || column.type != 's' || column.name == 'id' || !cell.getParent('tr').get('kv'))
		return;
	var text = cell.get('text');
	var input = new Element('input', {type: 'text', value: text == '\u00a0' ? '' : text});
	cell.empty().adopt(input);
	input.focus();
	input.addEvents({
		blur: function() {
			var value = input.get('value');
			qe_send(view_def, cell, value, function(t) {
				// a refused value is shown in an alert and the cell keeps its text
				var refused = t.indexOf('dialog_alert(') == 0;
				if (refused)
					run_response(t);
				cell.set('text', refused ? text : value);
			});
		},
		keydown: function(e) {
			if (e.key == 'enter')
				input.blur();
		}
	});
}

function qe_send_b(view_def, checkbox) {
	qe_send(view_def, checkbox.getParent('td'), checkbox.checked);
}
