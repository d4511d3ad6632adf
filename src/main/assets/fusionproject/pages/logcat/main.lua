-- Log viewer: shows the lines the app wrote with print.
print("logcat: " .. os.date("%Y-%m-%d %H:%M:%S"))
