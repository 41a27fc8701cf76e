window.basEvents = [];

function handleBasResponse(event, data) {
    window.basEvents.push({ event: event, data: data });
    var item = document.createElement("li");
    item.textContent = event + ": " + JSON.stringify(data);
    document.getElementById("events").appendChild(item);
}
