"""Calibre's conversion, run in-process for ConversionService."""
import io
from contextlib import redirect_stderr, redirect_stdout


def convert(input_path, output_path, *args):
    """Converts input_path to output_path as `ebook-convert input_path output_path *args` does.

    Returns a dict: success, and message (Calibre's last line of output, or why it failed).
    """
    log = io.StringIO()
    try:
        with redirect_stdout(log), redirect_stderr(log):
            from calibre.ebooks.conversion.cli import main
            code = main(["ebook-convert", input_path, output_path, *args])
    except SystemExit as exit:
        code = exit.code
    except Exception as error:
        return {"success": False, "message": f"{type(error).__name__}: {error}"}
    lines = log.getvalue().strip().splitlines()
    message = lines[-1] if lines else ""
    if code not in (0, None):
        return {"success": False, "message": message or str(code)}
    return {"success": True, "message": message}
