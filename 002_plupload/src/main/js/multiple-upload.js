/*
 * Queue widget of the PLUpload framework, started by the PLMultipleUpload component's template.
 * Each uploaded file adds its filepath and filename as a line to the two hidden fields that the
 * page posts back; with submit, the form is submitted when the queue is done.
 */
function plUploadQueue(id, url, fileFilters, submit, swfUrl, xapUrl) {
	var box = jQuery('#' + id);
	var paths = box.parent().find('input.pl-filepaths');
	var names = box.parent().find('input.pl-filenames');
	function append(input, line) {
		input.val(input.val() ? input.val() + '\n' + line : line);
	}
	box.pluploadQueue({
		url: url,
		runtimes: 'html5,flash,silverlight,html4',
		multipart: false,
		chunk_size: '512kb',
		filters: fileFilters ? { mime_types: [{ title: 'File', extensions: fileFilters }] } : {},
		flash_swf_url: swfUrl,
		silverlight_xap_url: xapUrl,
		init: {
			FileUploaded: function (up, file, result) {
				var answer = JSON.parse(result.response);
				append(paths, answer.filepath);
				append(names, answer.filename);
			},
			UploadComplete: function () {
				if (submit) {
					box.closest('form').submit();
				}
			}
		}
	});
}
